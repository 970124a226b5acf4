import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress screen that cycles eight frames, one frame per repaint.
 */
public final class AnimationCanvas extends Canvas {
    private Image frames[];
    private int frameIndex = 0;
    private Timer timer;
    
    public AnimationCanvas() {
        this.frames = new Image[8];
        this.timer = new Timer();
        this.setFullScreenMode(true);
        // ani.png packs eight records. Each is a 4-byte big-endian length followed by that many
        // bytes of an encoded image.
        try {
            // имя файла с кадрами анимации
            String resourceName = "ani.png";
            // получаем входной поток для файла с данными
            InputStream is = this.getClass().getResourceAsStream(resourceName);
            // декорируем входной поток для работы с файлом в бинарном режиме
            DataInputStream resource = new DataInputStream(is);
            // читаем все кадры анимации
            for(int i=0; i<8; i++){
                // считываем длину i-ого кадра
                int len = resource.readInt();
                // создаем массив чтобы написать туда кадр
                byte buffer[] = new byte[len];
                // считываем из файла изображение длиной len байт
                resource.readFully(buffer);
                this.frames[i] = Image.createImage(buffer, 0, buffer.length);
            }
            resource.close(); is.close();
        }
        catch(Exception e) {}
    }
    public final void startAnimation() {
        // First repaint comes at once, then every 100 ms, so eight frames make a 0.8 s cycle.
        this.timer.scheduleAtFixedRate(new RepaintTask(this), 0, 100);
    }
    public final void stopAnimation() {
        // A cancelled Timer accepts no new tasks, so this canvas cannot start its animation again.
        this.timer.cancel();
    }
    public final void paint(Graphics g) {
        // белый фон
        g.setColor(255, 255, 255);
        // прямоугольник на весь экран
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // текущий кадр по центру экрана
        g.drawImage(this.frames[this.frameIndex], (this.getWidth()-this.frames[this.frameIndex].getWidth()) / 2, (this.getHeight()-this.frames[this.frameIndex].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // Wraps from 7 back to 0. The frame advances on every paint, including repaints the system
        // asks for.
        if (++this.frameIndex > 7) this.frameIndex = 0;
    }
}
