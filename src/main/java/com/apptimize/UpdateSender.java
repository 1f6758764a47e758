package com.apptimize;

class UpdateSender
{
    final /* synthetic */ CallbackHost owner;
    
    private UpdateSender(final CallbackHost owner) {
        this.owner = owner;
    }
    
    public void sendUpdate(final String s, String encryptWithPublicKey) {
        if (s == null) {
            return;
        }
        if ("".equals(encryptWithPublicKey)) {
            encryptWithPublicKey = encryptWithPublicKey;
        }
        else {
            encryptWithPublicKey = CryptoUtils.encryptWithPublicKey(encryptWithPublicKey);
        }
        this.owner.post(EventType.UPDATE, new Update(this, s, encryptWithPublicKey));
    }
}
