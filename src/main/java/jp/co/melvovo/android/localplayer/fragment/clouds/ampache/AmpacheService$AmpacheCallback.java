package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

/**
 * Result of authenticate, delivered on the main thread.
 */
public interface AmpacheService$AmpacheCallback {
        public abstract void onSuccess();

        /**
         * Receives the SAX or IO error.
         */
        public abstract void onError(Throwable throwable);
    }
