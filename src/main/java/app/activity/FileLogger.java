/*
 * Writes log lines to numbered files in one directory through a process-wide instance that init
 * creates; log does nothing until init runs or after reset. Each line goes to the highest-numbered
 * file, moves on to the next number once that file reaches 5 MB, and is echoed to standard output
 * when consoleOutput is set.
 */
package app.activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileLogger {
    public static FileLogger instance;
    public static String tag;
    public String directory;  //!< 로그 파일이 저장될 디렉토리
    public Map<String, Boolean> fileCreated = new HashMap<String, Boolean>();
    public boolean noTimestamp;

    public FileLogger(String sDir) {
        if (sDir != null && sDir.length() > 0)
            directory = sDir;
        // The trailing slash lets writeFile join directory and file name by plain concatenation; a
        // null or empty argument leaves directory null.
        if (directory != null && directory.charAt(directory.length() - 1) != '/')
            directory += "/";
    }

    public static void log(String sModule, String message) {
        if (instance != null)
            instance.logLine(tag, sModule, message);
    }

    public static void init(String sLogRootDir) {
        if (instance == null) {
            instance = new FileLogger(sLogRootDir);
            // The same path becomes tag, which logLine lists to count the existing log files.
            tag = sLogRootDir;
        }
    }

    public static void reset() {
        instance = null;
        tag = null;
    }

    public static boolean fileLogging = true;
    public static boolean debugMode = true;
    public static boolean consoleOutput = true;

    public static final boolean exists(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        if (!f.exists()) {
            return false;
        } else {
            return true;
        }
    }

    public final void writeFile(String path, String file, byte[] data, boolean append) throws IOException {

        // make folder
        File folder = new File(path);
        if (!folder.exists()) {
            // Missing parent folders are created as well, and a failure to create them is thrown
            // as FileNotFoundException.
            boolean result = folder.mkdirs();
            if (result == false)
                throw new FileNotFoundException(path);
        }

        FileOutputStream fos = new FileOutputStream(path + file, append);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    public void logLine(String tag, String sModule, String message) {
        // Index 4 counts frames down through logLine and log, so calling logLine by another route
        // shifts which caller is reported.
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        StringBuilder sb = new StringBuilder();
        // With noTimestamp set, the module and caller prefix is dropped too, leaving only the
        // message.
        if (!noTimestamp) {
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())));
            sb.append("/ " + sModule + "/" + element.getFileName().replace(".java", "") + "-" + element.getMethodName() + "(): ");
        }
        sb.append(message).append("\n");
        String line = sb.toString();

        File[] files = null;
        if (tag == null) {
            System.out.println("getDirectoryFileList(), path is null...");
        } else {
            if (exists(tag) == false) {
                System.out.println("getDirectoryFileList(), directory is not exist... [path:" + tag + "]");
            } else {
                File dir = new File(tag);
                files = dir.listFiles();
            }
        }
        int fileNo;
        // The newest file is taken to be the entry count minus one: with files 0, 1 and 2 present,
        // fileNo is 2, and it becomes 3 once file 2 holds 5,242,880 bytes.
        fileNo = files != null ? files.length - 1 : 0;
        if (fileNo < 0)
            fileNo = 0;
        File currentFile = new File(directory + String.valueOf(fileNo));
        long fileSize = currentFile.exists() ? currentFile.length() : 0;
        // 현재 파일이 5MB 이상이면 다음 번호의 파일에 기록한다.
        if (fileSize >= 5 * 1024 * 1024)
            fileNo += 1;
        String filename = String.valueOf(fileNo);
        if (consoleOutput)
            System.out.println(line);

        byte[] data = line.getBytes();
        try {
            // Append mode is used only for names already written in this process, so the first
            // write after startup replaces a file's contents; a failed write leaves the name
            // unmarked.
            writeFile(directory, filename, data, fileCreated.containsKey(filename));
            fileCreated.put(filename, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
