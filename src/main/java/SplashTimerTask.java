import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {

        private final SplashCanvas splash;

        SplashTimerTask(final SplashCanvas splash) {
            this.splash = splash;
        }

        /**
         * Runs once after the delay and shows the browser list, whatever screen is current then,
         * and ends the timer's thread.
         */
        public final void run() {
            TrackId.display.setCurrent(this.splash.getBrowser().getDisplayable());
            this.splash.getTimer().cancel();
        }
    }
