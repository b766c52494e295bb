/*
 * Keeps the quiz's settings, help page and debug log in a PhotoQuiz folder on external storage,
 * and collects image files from storage volumes that hold a DCIM folder. Settings live in the
 * static cols, rows and delay fields: readSettings overwrites them from key=value lines and
 * writeSettings writes them back in the same format. Every file path goes through getPathName,
 * which refreshes the storage flags and falls back to the given media path when external storage
 * is not writable. logEntry has an effect only after openLogfile, and with debugEnabled false no
 * log is opened or written.
 */
package ixbedor.net.photoquiz;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FileHandler {
    static final String  photoQuizPathname = "PhotoQuiz";
    static final String  photoQuizFilename = "PhotoQuiz.ini";
    static final String  readMeFilename = "ReadMe.htm";
    static final String  picturesPathname = "DCIM";
    static final String  logFilename = "Test.log";
    /**
     * Defaults kept while the settings file lacks the matching key or is new.
     */
    public static int cols = 4;
    public static int rows = 4;
    public static long delay = 2000;
    private static boolean extMemAvailable = false;
    private static boolean extMemWriteable = false;
    private static boolean extMemRemovable = false;
    private final static boolean fileAppend = false;
    private final static boolean debugEnabled = false;
    private static BufferedWriter writer;
    private static String bufferedMessage;
    /**
     * -1 marks the offset as not yet computed.
     */
    private static int offsetFromUtc = -1;


    /**
     * Mounted gives read and write, mounted read-only gives read only, and any other state gives
     * neither.
     */
    private static void setMemFlags() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            extMemAvailable = true;
            extMemWriteable=true;
        }
        else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            extMemAvailable=true;
            extMemWriteable=false;
        }
        else
        {
            extMemAvailable=false;
            extMemWriteable=false;
        }
        extMemRemovable = Environment.isExternalStorageRemovable();
    }

    /**
     * The flags are refreshed on each call, so a change in mount state since the last call is
     * seen.
     */
    private static File getMountNameWriteable(String defaultName) {
        setMemFlags();
        File mountFile;
        if (extMemWriteable) {
            File file = Environment.getExternalStorageDirectory();
            mountFile=new File(file.getAbsolutePath());
        }
        else {
            mountFile=new File(defaultName);
        }
        return mountFile;
    }

    private static File getMountNameAvailable(String defaultName) {
        setMemFlags();
        File mountFile;
        if (extMemAvailable) {
            File file = Environment.getExternalStorageDirectory();
            mountFile=new File(file.getAbsolutePath());
        }
        else {
            mountFile=new File(defaultName);
        }
        return mountFile;
    }

    /**
     * mkdir creates only the last folder and its result is not checked; the returned file itself
     * is not created here.
     */
    private static File getPathName(String mediaPath, String pathName, String fileName) {
        File path = new File(getMountNameWriteable(mediaPath) + File.separator + pathName);
        if(!path.exists()){
            path.mkdir();
        }
        return new File(path + File.separator + fileName);
    }

    public void readSettings(String mediaPath) throws Exception {
        int len=0;
        String line = null;

        File myFile = getPathName(mediaPath, photoQuizPathname, photoQuizFilename);
        // An empty file is created on first run so the reader can open it; it then leaves the
        // defaults unchanged.
        if (!myFile.exists()) {
            myFile.createNewFile();
        }
        BufferedReader myReader = new BufferedReader(new FileReader(myFile));

        try {
            while (true) {
                line = myReader.readLine();
                if (line == null) break;
                len = line.length();
                if (len > 0) {
                    // Keys are matched by their first two letters and split on runs of spaces and
                    // '=': "co = 5" gives ["co","5"] and cols 5, and "columns=6" also sets cols to
                    // 6. Comment lines start with "//" and match no key, and a line with leading
                    // spaces is ignored.
                    if (line.startsWith("co")) {
                        String[] sa1 = line.split("[ =]+");
                        len = sa1.length;
                        if (len >= 2) {
                            // A non-numeric value throws NumberFormatException out of the method;
                            // settings read before it stay set, and the finally block still closes
                            // the reader.
                            cols = Integer.parseInt(sa1[1]);
                        }
                    }
                    if (line.startsWith("ro")) {
                        String[] sa1 = line.split("[ =]+");
                        len = sa1.length;
                        if (len >= 2) {
                            rows = Integer.parseInt(sa1[1]);
                        }
                    }
                    if (line.startsWith("de")) {
                        String[] sa1 = line.split("[ =]+");
                        len = sa1.length;
                        if (len >= 2) {
                            delay = Long.parseLong(sa1[1]);
                        }
                    }
                }
            }
        } finally {
            myReader.close();
        }
    }

    public void writeSettings(String mediaPath) throws Exception {
        File myFile = getPathName(mediaPath, photoQuizPathname, photoQuizFilename);

        // FileWriter without append replaces the whole file.
        BufferedWriter myWriter = new BufferedWriter((new FileWriter(myFile)));

        myWriter.write("\n// columns\n");
        // Locale.US keeps the digits ASCII so readSettings can parse them back.
        myWriter.write(String.format(Locale.US, "co=%d\n", cols));
        myWriter.write("\n// rows\n");
        myWriter.write(String.format(Locale.US, "ro=%d\n", rows));
        myWriter.write("\n// delay time\n");
        myWriter.write(String.format(Locale.US, "de=%d\n", delay));

        myWriter.close();
    }

    private boolean skipDirectory(String name) {

        // Exact names are matched case-sensitively and the substrings case-insensitively, so
        // "Thumbnails" and "MyFiles" are both skipped.
        if (  (name.equals("."))    || (name.equals(".."))  || (name.equals(".temp"))
           || (name.equals(".history")) || (name.equals(".cgeo")) || (name.toLowerCase().contains("thumbnail"))
           || (name.toLowerCase().contains("cache")) || (name.toLowerCase().contains("browser"))
           || (name.toLowerCase().contains("files")) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Despite the name, it recurses into each subdirectory that skipDirectory lets through, so a
     * whole tree is read.
     */
    private void readOneLevel(File currentDir, Stack stack) {
        logEntry("directory = " + currentDir);
        // listFiles gives null when the path is not a readable directory, which ends this level
        // without output.
        final File[] files = currentDir.listFiles();
        if (files != null) {
            if (files.length > 1) {
                // Names are sorted in descending order, so files are pushed from z to a, and a
                // subdirectory's images are pushed at the point where its name comes up.
                Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f2.getName().compareTo(f1.getName());
                }
            });
        }
                for (final File file : files) {
                    String name = file.getName();
                    if (file.isFile()) {
                        // Only the extension decides, and case is ignored, so "IMG.JPG" is
                        // accepted.
                        if ((name.toLowerCase().endsWith(".jpg")) || (name.toLowerCase().endsWith(".jpeg"))
                                || (name.toLowerCase().endsWith(".png")) || (name.toLowerCase().endsWith(".gif"))
                                || (name.toLowerCase().endsWith(".ico")) || (name.toLowerCase().endsWith(".bmp"))) {
                            File embeddedFile = new File(currentDir + File.separator + name);
                            if (embeddedFile.exists()) {
                                logEntry("file = " + name);
                                stack.push(embeddedFile);
                            }
                        }
                    } else if (file.isDirectory()) {
                        if (!skipDirectory(name)) {
                            readOneLevel(file, stack);
                        }
                    }
                }
        }
    }

    /**
     * A volume counts only if it has a DCIM folder, but the scan then starts at the volume root,
     * so images outside DCIM are found too.
     */
    public void readPhotoDir(String baseDir, Stack stack) throws IOException {
        File path1;
        Stack stack1 = new Stack();

        StorageUtils.StorageInfo storageInfo;
        List<StorageUtils.StorageInfo> list = StorageUtils.getStorageList();
        for (int i = 0; i < list.size(); i++) {
            storageInfo = list.get(i);
            logEntry("i = " + i + ", path = " + storageInfo.path);
            path1 = new File(storageInfo.path);
            // Each volume is checked both as listed and with /mnt/media_rw replaced by /storage,
            // so "/mnt/media_rw/X" is also tried as "/storage/X", and either form that has DCIM is
            // pushed.
            File path2 = new File(path1 + File.separator + picturesPathname);
            if (path2.exists()) {
                logEntry("exists = " + path2);
                stack1.push(path1);
            }
            baseDir = path1.toString().replace("/mnt/media_rw", "/storage");
            path1 = new File(baseDir);
            path2 = new File(baseDir + File.separator + picturesPathname);
            if (path2.exists()) {
                logEntry("exists = " + path2);
                stack1.push(path1);
            }
        }

        // Both checks can push the same root, so the list is sorted and passed through
        // removeDuplicates before scanning.
        stack1.sort();
        stack1.removeDuplicates();
        for (int i = 0; i < stack1.getSize(); i++) {
            path1 = stack1.getEntry(i);
            readOneLevel(path1, stack);
        }
    }

    /**
     * Rewrites ReadMe.htm in full on every call, because append is false.
     */
    public void createHtmlFile(String mediaPath) throws Exception {
        File myFile = getPathName(mediaPath, photoQuizPathname, readMeFilename);
        BufferedWriter myWriter = new BufferedWriter((new FileWriter(myFile, false)));

        myWriter.write("<html>\n");
        myWriter.write("<!-- Copyright (C) 2016 / Alex Sample -->\n");
        myWriter.write("<head>\n");
        myWriter.write("<title>Alex Sample: Documentation Photo Quiz</title>\n");
        myWriter.write("<META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=utf-8\">\n");
        myWriter.write("</head>\n");
        myWriter.write("<body bgcolor=white>\n");
        myWriter.write("Photo Quiz App by Alex Sample <br>\n");
        myWriter.write("For more information, please click on: <br>\n");
        myWriter.write("<a href=\"http://www.photoquiz.example/android/photoquiz\">http://www.photoquiz.example/android/photoquiz</a>\n");
        myWriter.write("</body>\n");
        myWriter.write("</html>\n");
        myWriter.close();
    }

    /**
     * Computed once for the instant of the first call, including any daylight saving then in
     * force, and reused afterward.
     */
    public static int getOffsetFromUtc() {
        if (offsetFromUtc == -1) {
            offsetFromUtc = TimeZone.getDefault().getOffset(new Date().getTime());
        }
        return offsetFromUtc;
    }

    /**
     * Only the local time of day is kept: 3723004 at offset 0 gives 01:02:03.004.
     */
    public static String timeToString(long time) {
        // Adding the offset turns UTC milliseconds into local ones: time 0 at offset 3600000 gives
        // 01:00:00.000.
        long localMillis = time + getOffsetFromUtc();

        int ms = (int) (localMillis % 1000);
        int seconds = (int) (localMillis / 1000) % 60;
        int minutes = (int) ((localMillis / (1000 * 60)) % 60);
        int hours = (int) ((localMillis / (1000 * 60 * 60)) % 24);

                return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
    }

    // determine the Date/Time that MS EXcel uses (days since 1.1.1900)
    public static double excelTime(long time) {
        // Milliseconds divided by 86400000 give fractional days since the epoch, shifted by 25569:
        // time 0 at offset 0 gives 25569.0, and noon of that day gives 25569.5.
        double excelTimeVal = time + getOffsetFromUtc();
        return (excelTimeVal / (24 * 60 * 60 * 1000)) + (25569);
    }

    public static void openLogfile(String mediaPath) {
        if (debugEnabled) {
            try {
                // fileAppend is false, so each open truncates the previous log.
                writer = new BufferedWriter(new FileWriter(getPathName(mediaPath, photoQuizPathname, logFilename), fileAppend));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logEntry(String message) {
        // Each line is flushed at once, so written entries reach the file without waiting for
        // closeLogfile.
        if (debugEnabled && (writer != null)) {
            try {
                bufferedMessage = timeToString(System.currentTimeMillis()) + " " + message + "\n";
                writer.write(bufferedMessage);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeLogfile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the writer makes later logEntry calls do nothing until openLogfile runs
            // again.
            writer = null;
        }
    }

}
