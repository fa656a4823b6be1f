/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer:exoplayer), which no registry here
 * serves. Audio attributes, handed on to the platform.
 */
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
    final int contentType;
    final int usage;

    private AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public android.media.AudioAttributes getAudioAttributesV21() {
        return new android.media.AudioAttributes.Builder().setContentType(contentType).setUsage(usage).build();
    }

    public static final class Builder {
        private int contentType;
        /**
         * Unset usage stays 0 here, unlike ExoPlayer, whose builder defaults it to C.USAGE_MEDIA.
         */
        private int usage;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, usage);
        }
    }
}
