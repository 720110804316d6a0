package com.gardemex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.UUID;

public class TestParser
{
    private static final String TAG = "TestParser";
    /**
     * Bound as the second parameter of every inserted row.
     */
    public static long examId = 34;
    public static String inputImageFolder = "/home/jdoe/Desktop/cut_imaeges/geography";
    public static String outputImageFolder = "/home/jdoe/image/normal";
    public static String inputFile ="questions/2014/lit-in-eng.txt";

    public static void main(String[] args) {
        Connection connect = null;
        try {
            Class.forName("com.mysql.jdbc.Driver");
            connect = DriverManager.getConnection("jdbc:mysql://localhost/jambDb?user=root&password=");

            File file = new File(inputFile);

            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            String str = new String(data, "UTF-8");
            // Each '~'-separated token is one question block; StringTokenizer returns no empty
            // tokens between consecutive separators.
            StringTokenizer st = new StringTokenizer(str, "~");
            String question_block;
            String answer;
            PreparedStatement preparedStatement;
            ArrayList<String> options = new ArrayList<String>();
            while (st.hasMoreElements())
            {
                question_block = st.nextElement().toString().trim();
                // The trailing newline gives the last line of the block a terminator, so the
                // indexOf("\n") cuts below always find an end.
                question_block = question_block + "\n";

                String hint = null, questionImage = null;

                options.clear();

                // Default answer, kept when no option is bracketed.
                answer = "Option A";
                String q = question_block.substring(0, question_block.indexOf("\n"));
                // Drops the number before the first dot: "12. Capital of X?" becomes "Capital of
                // X?".
                q = q.substring(q.indexOf(".") + 1).trim();

                if (question_block.contains("\nINS:")) {
                    // Takes the text after the colon up to the end of the INS: line, e.g. "INS:
                    // Use the map" gives "Use the map"; the IMG: line below is cut the same way.
                    hint = question_block.substring(question_block.indexOf("\nINS:") + 1);
                    hint = hint.substring(hint.indexOf(":") + 1, hint.indexOf("\n")).trim();
                }

                if (question_block.contains("\nIMG:")) {
                    questionImage = question_block.substring(question_block.indexOf("\nIMG:") + 1);
                    questionImage = questionImage.substring(questionImage.indexOf(":") + 1, questionImage.indexOf("\n")).trim();
                }

                String option ,optionAttr;
                String[] optionIndexes = new String[]{"A", "B", "C", "D"};
                for (int i = 0; i < optionIndexes.length; i++){
                    option = getOption(optionIndexes[i], question_block);
                    optionAttr = optionIndexes[i];
                    // A bracketed option is the answer: "[Kano]" on option C becomes "Kano" and
                    // sets answer to "Option C"; a later bracketed option overrides an earlier
                    // one.
                    if (option.startsWith("[") && option.endsWith("]")) {
                        option = option.substring(1, option.lastIndexOf("]"));
                        answer = "Option " + optionAttr;
                    }

                    // getOption returns an empty string rather than null when an option is absent,
                    // so absent options are left out of the list.
                    if (option != null && option.isEmpty() == false) {
                        options.add(option);
                    }
                }

                if(questionImage != null && questionImage.isEmpty() == false){
                    // Wrapped in angle brackets because generateNewFileName drops the first
                    // character and cuts at '>'.
                    questionImage = generateNewFileName("<"+questionImage+">");
                }

                // Blocks with no options insert nothing. The four get calls below need all four
                // options present; with fewer, get throws and the outer catch ends the import.
                if (options.size() > 0 )
                {

                    String a  = options.get(0), b = options.get(1), c = options.get(2), d = options.get(3);
                    boolean hasA = false, hasB = false, hasC = false, hasD = false;
                    if(a.startsWith("<") && a.endsWith(">")){
                        hasA = true;
                        a = generateNewFileName(a);
                    }
                    if(b.startsWith("<") && b.endsWith(">")){
                        hasB = true;
                        b = generateNewFileName(b);
                    }
                    if(c.startsWith("<") && c.endsWith(">")){
                        hasC = true;
                        c = generateNewFileName(c);
                    }
                    if(d.startsWith("<") && d.endsWith(">")){
                        hasD = true;
                        d = generateNewFileName(d);
                    }

                    // Parameters 4 to 7 take option text, left empty for image options; 10, 12, 14
                    // and 16 take the new image file names, and 11, 13, 15 and 17 the matching
                    // image flags.
                    String sql = "insert into  question " +
                            "values (default, 0, ?, ?, ?, ?, ?, ?, ?, ?, null, '', ?, ?, ?, ?, ?, ?, ?, ?, ?, '', '')";
                    preparedStatement = connect
                            .prepareStatement(sql);

                    preparedStatement.setString(1, answer);
                    preparedStatement.setLong(2, examId);
                    preparedStatement.setString(3, (questionImage == null)?  "" : questionImage);
                    preparedStatement.setString(4, (hasA)? "": a);
                    preparedStatement.setString(5, (hasB)? "": b);
                    preparedStatement.setString(6, (hasC)? "": c);
                    preparedStatement.setString(7, (hasD)? "": d);
                    preparedStatement.setString(8, q);
                    preparedStatement.setString(9, (hint == null)? "": hint);
                    preparedStatement.setString(10, (hasA)? a: "");
                    preparedStatement.setBoolean(11, hasA);
                    preparedStatement.setString(12, (hasB)? b: "");
                    preparedStatement.setBoolean(13, hasB);
                    preparedStatement.setString(14, (hasC)? c: "");
                    preparedStatement.setBoolean(15, hasC);
                    preparedStatement.setString(16, (hasD)? d: "");
                    preparedStatement.setBoolean(17, hasD);

                    // With JDBC's default auto-commit each row commits as it executes, so rows
                    // inserted before a later failure stay in the table.
                    preparedStatement.executeUpdate();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                // Closes the connection after success or failure; an error while closing is
                // ignored.
                if (connect != null) {
                    connect.close();
                }
            }
            catch (Exception e) {}
        }

    }

    /**
     * Finds the first "\n" followed by the letter, skips those two characters and an optional dot,
     * and takes the rest of that line without a trailing dot: "\nB. Kano.\n" gives "Kano". Any
     * exception yields an empty string.
     */
    private static String getOption(String optionIndex, String question_block){
        String option = "";
        try {
            if (!question_block.contains("\n" + optionIndex))
                return option;
            option = question_block.substring(question_block.indexOf("\n" + optionIndex) + 2);
            if (option.startsWith("."))
                option = option.substring(1);
            option = option.substring(0, option.indexOf("\n")).trim();
            if (option.endsWith("."))
                option = option.substring(0, option.length() - 1);

        }catch (Exception ex){
            option = "";
        }

        return option;
    }

    private static String generateNewFileName(String option) throws IOException {
        // Keeps only the extension of the original name and replaces the rest with a random UUID,
        // e.g. "<map1.png>" becomes "<uuid>.png"; the copy runs before the name is returned, so a
        // failed copy throws instead.
        String originalFileName = option.substring(1, option.indexOf(">"));
        String extension = originalFileName.substring(originalFileName.lastIndexOf(".") + 1);
        String picturePath = UUID.randomUUID().toString() + "." + extension;
        copyFile(new File(inputImageFolder, originalFileName), new File(outputImageFolder, picturePath));

        return picturePath;
    }

    /**
     * Returns the upper-case letter of an option that, after trimming, starts with "a." to "e." in
     * either case, or null for null, empty or unprefixed input.
     */
    private static String getOptionAttribute(String option)
    {
        String res = null;
        if (option == null || option.equals(""))
            return res;

        if (option.toLowerCase().trim().startsWith("a."))
            res = "A";
        else if (option.toLowerCase().trim().startsWith("b."))
            res = "B";
        else if (option.toLowerCase().trim().startsWith("c."))
            res = "C";
        else if (option.toLowerCase().trim().startsWith("d."))
            res = "D";
        else if (option.toLowerCase().trim().startsWith("e."))
            res = "E";

        return res;
    }

    private static String stripOptionPrefix(String option)
    {
        if (option == null)
            return null;

        String res;
        res = option.trim();
        String s = res.substring(0, 1);

        if (s.matches("[a-eA-E]"))
        {
            // For a letter prefix, drops the letter, the character after it and the final
            // character, then trims: "A. Paris." gives "Paris".
            return res.substring(2, res.length() - 1).trim();
        }

        return res.trim();
    }

    public static ArrayList<String> get_arraylist_from_file(File f) throws Exception
    {
        ArrayList<String> ret = null;

        File file = new File("jamb-bio.txt");

        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        fis.read(data);
        fis.close();

        String str = new String(data, "UTF-8");
        StringTokenizer st = new StringTokenizer(str);

        return ret;
    }

    private static void copyFile(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            // Copies the whole source in one transferFrom call starting at position 0 of the
            // destination.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
            } finally {
                if (outputChannel != null) {
                    outputChannel.close();
                }
            }
        }
    }
}
