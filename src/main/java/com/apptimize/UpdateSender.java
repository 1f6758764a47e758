/*
 * Posts an UPDATE event to its owner carrying the value and the data. The data is encrypted with a
 * public key unless it is empty, and a null value sends nothing.
 */
package com.apptimize;

class UpdateSender
{
    final CallbackHost owner;
    
    private UpdateSender(final CallbackHost owner) {
        this.owner = owner;
    }
    
    public void sendUpdate(final String value, String data) {
        if (value == null) {
            return;
        }
        if ("".equals(data)) {
            data = data;
        }
        else {
            data = CryptoUtils.encryptWithPublicKey(data);
        }
        this.owner.post(EventType.UPDATE, new Update(this, value, data));
    }
}
