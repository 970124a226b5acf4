/*
 * Timer task that asks the animation canvas to repaint, advancing one frame per tick.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask {

        private final AnimationCanvas canvas;

        RepaintTask(final AnimationCanvas canvas) {
            this.canvas = canvas;
        }

        public final void run() {
            this.canvas.repaint();
        }
    }
