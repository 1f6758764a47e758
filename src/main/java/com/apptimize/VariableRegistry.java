package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of variables, keyed by variable key. A variable whose key and type match an
 * already registered one is resolved to that registered variable.
 */
public class VariableRegistry {

    private static final String logPrefix;
    private static final String TAG = VariableRegistry.class.getSimpleName();
    private static final Map<String, List<ApptimizeVar<?>>> registry = new HashMap<String, List<ApptimizeVar<?>>>();

    // decodes the obfuscated log prefix
    static {
        char[] chars = "".toCharArray();
        for(int j = 0; j < chars.length; j++) {
            switch(j % 5) {
                case 0: chars[j] ^= 44; break;
                case 1: chars[j] ^= 19; break;
                case 2: chars[j] ^= 66; break;
                case 3: chars[j] ^= 66; break;
                case 4: chars[j] ^= 92; break;
            }
        }
        logPrefix = new String(chars).intern();
    }


    /**
     * If a var of the same key and type has already been registered, return that.
     * Otherwise, register this var and return it.
     *
     * @param newVar the var to register
     * @return the var that was registered with newVar's key and type.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ApptimizeVar<T> getOrRegisterVar(ApptimizeVar<T> newVar){
        final String newKey = VariableUtil.getKey(newVar);
        boolean alreadyRegistered = registry.containsKey(newKey);
        if (alreadyRegistered) {
            ApptimizeLogger.debugTagged(TAG, logPrefix + Debug.describe(newKey));
        }
        if (!alreadyRegistered || ApptimizeSettings.debug) {
            registry.put(newKey, new ArrayList<ApptimizeVar<?>>());
        }

        for (ApptimizeVar<?> maybeEqual : registry.get(newKey)) {
        	if (VariableUtil.getType(newVar) == null) {
        		if (VariableUtil.getType(maybeEqual) == null) {
        			return (ApptimizeVar<T>) maybeEqual;
        		}
        	} else if (VariableUtil.getType(newVar).equals(VariableUtil.getType(maybeEqual))) {
        		ApptimizeVar<T> correspondingVar = (ApptimizeVar<T>) maybeEqual;
            	return correspondingVar;
        	}
            if (ApptimizeSettings.debug) {
                break;
            }
        }
        registry.get(newKey).add(newVar);

        return newVar;
    }

	public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry(){
		return registry;
	}

}
