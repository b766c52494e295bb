/*
 * Robolectric tests of FileHandler. One writes a settings file under a temporary folder and checks
 * the static cols, rows and delay that readSettings fills. The other passes times shifted back by
 * getOffsetFromUtc and checks the clock text and the spreadsheet day value.
 */
package ixbedor.net.photoquiz;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The rules of PhotoQuiz.ini and of the log's time stamps.
 */
@RunWith(RobolectricTestRunner.class)
public class FileHandlerTest {

    /**
     * JUnit gives each test a fresh root and deletes it afterwards, so the ini file never carries
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readSettingsTakesSpacedValuesAndSkipsCommentsAndUnknownKeys() throws Exception {
        // External storage is not mounted here, so the files folder given is used.
        File ini = new File(folder.getRoot(), "PhotoQuiz/PhotoQuiz.ini");
        ini.getParentFile().mkdirs();
        // The expected values show that the // line, the blank line and the unknown xx are
        // ignored, and that spaces around = are allowed.
        Files.write(ini.toPath(), "// co=9\n\nco = 6\nro=3\nxx=5\nde= 700\n".getBytes(StandardCharsets.UTF_8));

        new FileHandler().readSettings(folder.getRoot().getAbsolutePath());
        assertEquals(6, FileHandler.cols);
        assertEquals(3, FileHandler.rows);
        assertEquals(700, FileHandler.delay);
    }

    @Test
    public void timeToStringKeepsTheTimeOfDayAndExcelTimeCountsDaysFrom1900() {
        long offset = FileHandler.getOffsetFromUtc();
        // 3723004 ms is 3600000 + 120000 + 3000 + 4, which reads as 01:02:03.004.
        assertEquals("01:02:03.004", FileHandler.timeToString(3723004 - offset));
        // 43200000 ms is 12 hours, which gives the .5 after 25569 whole days.
        assertEquals(25569.5, FileHandler.excelTime(43200000 - offset), 1e-9);
    }

}   //FileHandlerTest
