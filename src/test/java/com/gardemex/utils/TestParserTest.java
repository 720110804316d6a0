/*
 * Runs TestParser.main on small question files and reads what it wrote to the question table over
 * JDBC. setUp empties that table and points the parser's static image folders and exam id at fixed
 * values. importFile then sets the input file, so all these fields are set before main runs. Each
 * result row is read as twelve strings in id order.
 */
package com.gardemex.utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs the import tool against the jambDb database of the local MariaDB (see README). */
public class TestParserTest {
    private static final String DB = "jdbc:mysql://localhost/jambDb?user=root&password=";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File images;
    private File output;

    @Before
    public void setUp() throws Exception {
        try (Connection c = DriverManager.getConnection(DB)) {
            // Clearing the table first makes the row counts and order below depend only on the
            // file imported in this test.
            c.createStatement().executeUpdate("delete from question");
        }
        images = tmp.newFolder("in");
        output = tmp.newFolder("out");
        TestParser.inputImageFolder = images.getPath();
        TestParser.outputImageFolder = output.getPath();
        TestParser.examId = 7;
    }

    private List<String[]> importFile(String text) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        TestParser.inputFile = file.getPath();
        TestParser.main(new String[0]);
        List<String[]> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(DB)) {
            ResultSet rs = c.createStatement().executeQuery("select answer, examId, question, optionA, optionB, "
                    + "optionC, optionD, instruction, imagePath, aimagePath, ahasImage, bhasImage from question order by id");
            while (rs.next()) {
                // The column order fixes the indexes the tests use: 0 answer, 2 question text, 3
                // to 6 options A to D, 8 imagePath, 9 aimagePath, 10 and 11 the has-image flags.
                String[] row = new String[12];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void importsQuestionsWithInstructionAndImages() throws Exception {
        // The same bytes go into both images so the copies in the output folder can be compared
        // with them.
        byte[] picture = {1, 2, 3, 4};
        Files.write(new File(images, "map.png").toPath(), picture);
        Files.write(new File(images, "river.jpg").toPath(), picture);

        // In this format a question starts with a number, options follow as lettered lines, a
        // bracketed option is the answer, INS: gives the instruction, IMG: the question image, a
        // name in angle brackets inside an option is that option's image, ~ separates questions,
        // and a trailing full stop on an option is dropped.
        List<String[]> rows = importFile("1. Who wrote the play?\nA. Soyinka\nB. [Achebe]\nC. Clark\nD. Okigbo.\n"
                + "INS: Answer from the passage\n~\n"
                + "2. Which is the Niger?\nA. [<river.jpg>]\nB. Benue\nC. Volta\nD. Congo\nIMG: map.png\n");

        assertEquals(2, rows.size());
        assertArrayEquals(new String[]{"Option B", "7", "Who wrote the play?", "Soyinka", "Achebe", "Clark",
                "Okigbo", "Answer from the passage", "", "", "0", "0"}, rows.get(0));
        String[] second = rows.get(1);
        assertEquals("Option A", second[0]);
        assertEquals("", second[3]);
        assertEquals("1", second[10]);
        assertEquals("0", second[11]);
        // Imported images are copied under a new 36-character name that keeps the original
        // extension.
        assertTrue(second[9].matches("[0-9a-f-]{36}\\.jpg"));
        assertTrue(second[8].matches("[0-9a-f-]{36}\\.png"));
        assertArrayEquals(picture, Files.readAllBytes(new File(output, second[9]).toPath()));
        assertArrayEquals(picture, Files.readAllBytes(new File(output, second[8]).toPath()));
    }

    @Test
    public void answerIsTheBracketedOptionOrElseA() throws Exception {
        List<String[]> rows = importFile("1. Pick\nA. one\nB. two\nC. [three]\nD. four\n~\n"
                + "2. No mark\nA. one\nB. two\nC. three\nD. four\n");

        assertEquals("Option C", rows.get(0)[0]);
        assertEquals("three", rows.get(0)[5]);
        assertEquals("Option A", rows.get(1)[0]);
    }

    @Test
    public void questionWithAMissingOptionIsNotImported() throws Exception {
        List<String[]> rows = importFile("1. Complete\nA. one\nB. two\nC. three\nD. four\n~\n"
                + "2. Only three options\nA. one\nB. two\nC. [three]\n");

        // The second question has no D line, so only the first is stored.
        assertEquals(1, rows.size());
        assertEquals("Complete", rows.get(0)[2]);
    }
}
