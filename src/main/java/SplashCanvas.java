import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen splash showing the image, name and version. It switches to the browser list when its
 * timer fires or FIRE is pressed.
 */
public final class SplashCanvas extends Canvas {
    private FileBrowser browser;      // файловый браузер
    private Image splashImage;
    private Timer timer;

    /**
     * delay is in milliseconds: 2500 at start and 60000 for "About".
     */
    public SplashCanvas(FileBrowser browser, int delay) {
        this.browser = browser;
        this.setFullScreenMode(true);
        // загрузка пиктограммы
        try {
            this.splashImage = Image.createImage("/splash.png");
        }
        catch (java.io.IOException e) {}
        // таймер
        this.timer = new Timer();
        // по истечении времени задача таймера закрывает форму-заставку
        this.timer.schedule(new SplashTimerTask(this), delay);
    }
    public final void paint(Graphics g) {
        // белый фон
        g.setColor(255, 255, 255);
        // прямоугольник на весь экран
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // центрируем изображение
        g.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // программа
        g.setColor(0, 0, 255);
		String progName = "TrackID";
		g.drawString(progName, (getWidth() - g.getFont().stringWidth(progName)) / 2, 0, Graphics.TOP | Graphics.LEFT);
        // версия программы
		g.drawString(TrackId.version, (getWidth() - g.getFont().stringWidth(TrackId.version)) / 2, g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        // сведения об авторе
        g.setColor(255, 0, 0);
		String info = "Петров А.С.";
		// These two lines sit two and one font heights above the bottom edge.
		g.drawString(info, (getWidth() - g.getFont().stringWidth(info)) / 2, getHeight() - 2*g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
		info = "г. Энск, 2007";
		g.drawString(info, (getWidth() - g.getFont().stringWidth(info)) / 2, getHeight() - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    // отслеживаем нажатие на кнопки
    public final void keyPressed(int keyCode) {
        // если пользователь нажал центральную клавишу (<Enter>), то заставка закрывается
        int gameAction = this.getGameAction(keyCode);
        // Other keys are ignored. FIRE also cancels the timer, so it can't switch screens later.
        if (gameAction == Canvas.FIRE) {
            this.timer.cancel();
            TrackId.display.setCurrent(this.browser.getDisplayable());
        }
    }

    FileBrowser getBrowser() {
        return this.browser;
    }

    Timer getTimer() {
        return this.timer;
    }
}
