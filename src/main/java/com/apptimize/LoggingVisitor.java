/*
 * Extends AcceptAllVisitor to write log lines while visiting state snapshots and experiments; it
 * accepts every element and never filters. Three collaborators passed to the constructor decide
 * what is logged. The runtime state suppresses the first messages when muted or disabled. The
 * sampling policy selects between a sampling message and a verbose-setting message, and the
 * verbose setting enables the latter.
 */
package com.apptimize;

class LoggingVisitor extends AcceptAllVisitor {
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")};

    private SamplingPolicy sampling;
    private VerboseSetting verbose;
    private RuntimeState runtimeState;

    @Override
    public boolean accept(StateSnapshot snapshot) {
        // Only the log line is gated here; the snapshot is accepted either way.
        if (!runtimeState.isMuted() && !runtimeState.isDisabled()) {
            ApptimizeLogger.verboseTagged(ExperimentSyncManager.logTag, STRINGS[0]);
        }

        return true;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        if (!runtimeState.isMuted() && !runtimeState.isDisabled()) {
            ApptimizeLogger.verboseTagged(ExperimentSyncManager.logTag, STRINGS[6] + experiment.getName() + STRINGS[3]
                    + experiment.getId());
            // With sampling on and logging neither muted nor disabled, this warning is followed by
            // the sampling message below, so one experiment produces three log lines.
            if (this.sampling.isEnabled()) {
                ApptimizeLogger.warningTagged(ExperimentSyncManager.logTag, STRINGS[7]);
            }
        }

        // This check ignores the runtime state, so the sampling message is written even when muted
        // or disabled; returning here skips the verbose-setting message.
        if (this.sampling.isEnabled()) {
            ApptimizeLogger.verboseTagged(ExperimentSyncManager.logTag, STRINGS[2]
                    + experiment.getId() + STRINGS[4]
                    + experiment.getName());

            return true;
        }

        // Reached only when sampling is off.
        if (this.verbose.getValue()) {
            ApptimizeLogger.verboseTagged(ExperimentSyncManager.logTag, STRINGS[5]
                    + experiment.getId() + STRINGS[1]
                    + experiment.getName());
        }

        return true;
    }

    LoggingVisitor(SamplingPolicy sampling, VerboseSetting verbose, RuntimeState runtimeState) {
        this.sampling = sampling;
        this.verbose = verbose;
        this.runtimeState = runtimeState;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
