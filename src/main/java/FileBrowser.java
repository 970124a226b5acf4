import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Browses storage from the list of roots. Starts recognition for a chosen .amr file or for a 5 s
 * microphone recording. currentPath always begins and ends with '/', e.g. "/" for the roots or
 * "/c/music/".
 */
public final class FileBrowser implements CommandListener, Runnable {
    private Display display;
    private TrackId app;
    private List list;            // элемент "список"
    private Image folderIcon,     // пиктограмма директории
                  fileIcon;       // пиктограмма файла

    // текущая директория
    private String currentPath = "/";

    // запуск выбранного для распознания файла
    private Command selectCommand = new Command("Выбрать", Command.OK, 0);

    // запись данных с микрофона
    private Command recordCommand = new Command("Запись", Command.OK, 0);

    // выход из программы
    private Command exitCommand = new Command("Выход", Command.BACK, 0);

    // вывод формы "О программе"
    private Command aboutCommand = new Command("О программе", Command.OK, 0);

    // команда, показываемая во время записи данных с микрофона
    private Command recordingCommand = new Command("Запись...", Command.OK, 0);

    public FileBrowser(Display display, TrackId app) {
        this.display = display;
        this.app = app;
        // загрузка пиктограмм
        try {
            this.folderIcon = Image.createImage("/folder.png");
            this.fileIcon = Image.createImage("/file.png");
        }
        catch (java.io.IOException e) {}
        // загрузка текущей директории
        this.loadDirectory();
    }
    public final Displayable getDisplayable() {
        return this.list;
    }
    /**
     * Builds a new List on every call and makes it current. getDisplayable returns whichever list
     * was built last. The root view shows only the storage roots, with no "../" entry.
     */
    private void loadDirectory() {
        // очистка списка
        this.list = null;
        // создание списка с текущей директорией в качестве его заголовка
        this.list = new List(this.currentPath, List.IMPLICIT);
        // добавление действий
        this.list.setSelectCommand(this.selectCommand);
        this.list.addCommand(this.recordCommand);
        this.list.addCommand(this.aboutCommand);
        this.list.addCommand(this.exitCommand);
        this.list.setCommandListener(this);
        Enumeration eList = null;
        // если текущая директория является корневой, то в список
        // добавляем устройства хранения данных (file:///, file:///c/, ...)
        if (this.currentPath.equals("/")) {
            try {
                eList = FileSystemRegistry.listRoots();
            }
            catch (Exception e) {
                eList = null;
            }
        }
        else {
            // иначе перечисляем содержимое текущей директории и добавляем переход на уровень выше
            FileConnection FC = null;
            // Comes first and stays even if open or list throws, so the user can always go back.
            this.list.append("../", this.folderIcon);
            try {
                FC = (FileConnection) Connector.open("file://" + this.currentPath, Connector.READ);
                // true also lists hidden entries.
                eList = FC.list("*", true);
                FC.close();
            }
            catch (Exception e) {
                eList = null;
                if (FC != null) {
                    try { FC.close(); } catch (Exception ex) {}
                }
                // папку прочитать не удалось: сообщаем об ошибке, затем показываем список
                display.setCurrent(new Alert("Ошибка", e.getMessage() + "", null, AlertType.ERROR), this.list);
                return;
            }
        }
        if (eList != null) {
            while (eList.hasMoreElements()) {
                // Directory names end with '/'. Only the last segment is shown, e.g. "a/b/"
                // becomes "b/".
                String fileName = eList.nextElement() + "";
                if (fileName.endsWith("/")) {
                    // это каталог
                    String folderName = fileName.substring(0, fileName.length()-1);
                    int startPos = folderName.lastIndexOf('/');
                    this.list.append(folderName.substring(startPos+1) + "/", this.folderIcon);
                }
                else {
                    // это файл
                    int startPos = fileName.lastIndexOf('/');
                    String fName = fileName.substring(startPos+1);
                    // добавляем в список только amr файлы
                    if (fName.toUpperCase().endsWith(".AMR")) {
                        this.list.append(fName, this.fileIcon);
                    }
                }
            }
        }
        display.setCurrent(this.list);
    }

    // отслеживание действий пользователя
    public final void commandAction(Command c, Displayable d) {
        // пользователь выбрал "Выход"
        if (c == this.exitCommand) {
            this.app.exit();
        }
        else if (c == this.selectCommand) {
            // пользователь выбрал "Выбрать"
            int curIndex = this.list.getSelectedIndex();
            if (curIndex != -1) {
                String curItem = this.list.getString(curIndex).toUpperCase();
                // Drops the trailing '/' and the last segment. "/c/music/" becomes "/c/music" and
                // then "/c/", and "/c/" goes back to "/".
                if (curItem.equals("../")) {
                    String path = this.currentPath;
                    path = path.substring(0, path.length()-1);
                    int endIndex = path.lastIndexOf('/') + 1;
                    this.currentPath = path.substring(0, endIndex);
                    this.loadDirectory();
                }
                else if (curItem.endsWith("/")) {
                    // Appends the name in its original case. curItem is upper-cased only for the
                    // tests above.
                    this.currentPath += this.list.getString(curIndex);
                    this.loadDirectory();
                }
                else {
                    String path = this.currentPath + this.list.getString(curIndex);
                    new RecognitionTask(this, path);
                }
            }
        }
		else if (c == this.aboutCommand) {
            // выводим заставку
            TrackId.display.setCurrent(new SplashCanvas(this, 60000));
		}
        else if (c == this.recordCommand) {
            // While recording, the list holds only recordingCommand. The recording lasts 5 s, is
            // played back once, and the same bytes are sent for recognition.
            this.list.removeCommand(this.selectCommand);
            this.list.removeCommand(this.recordCommand);
            this.list.removeCommand(this.aboutCommand);
            this.list.removeCommand(this.exitCommand);
            this.list.addCommand(this.recordingCommand);
            // запись идет в отдельном потоке, чтобы не блокировать интерфейс
            new Thread(this).start();
        }
    }

    // запись данных с микрофона и запуск распознавания
    public final void run() {
            Player player = null;
            try {
                player = javax.microedition.media.Manager.createPlayer("capture://audio");
                player.realize();
                RecordControl rc = (RecordControl)player.getControl("RecordControl");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                rc.setRecordStream(baos);
                rc.startRecord();
                player.start();
                String contentType = player.getContentType();
                System.out.println("getContentType=" + contentType);
                Thread.sleep(5000);
                rc.commit();
                player.close();
                baos.close();
                byte[] audioData = baos.toByteArray();
                // Playback uses the content type reported by the capture player.
                player = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(audioData), contentType);
                player.realize();
                player.start();
                new RecognitionTask(this, audioData);
            }
            catch (Exception e) {
                System.out.println("Exception: " + e.getMessage());
                if (player != null) player.close();
                display.setCurrent(new Alert("Ошибка", e.getMessage() + "", null, AlertType.ERROR), this.list);
            }
            this.list.removeCommand(this.recordingCommand);
            // Puts back the original command set, with selectCommand again as the select command.
            this.list.setSelectCommand(this.selectCommand);
            this.list.addCommand(this.recordCommand);
            this.list.addCommand(this.aboutCommand);
            this.list.addCommand(this.exitCommand);
    }
}
