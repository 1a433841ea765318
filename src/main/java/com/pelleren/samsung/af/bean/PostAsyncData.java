/*
 * Loads a saved request record from a text file of key=value lines into public fields, keeping the
 * raw lines for later lookup, and pulls the first line of a companion file whose path is the same
 * plus ".log". The constructor does all the file reading; getValue then searches the kept lines,
 * and getFileDateHuman reads the file name as epoch milliseconds. Read failures in the constructor
 * are swallowed, so any field not reached keeps its empty-string default.
 */
package com.pelleren.samsung.af.bean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PostAsyncData {
    private String LOGCAT = "buzzebees.postasync";

    public File file;

    public String source = "";
    public ArrayList<String> source_lines = new ArrayList<String>();
    public String type = "";
    public String url = "";
    public String header = "";
    public String message = "";
    public String pagemode = "";
    public String log = "";

    public PostAsyncData(File pFile){
        this.file = pFile;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(this.file));
            String strLine;

            source_lines = new ArrayList<String>();
            // Lines are "{key}=value" pairs; reading stops at the first empty line
            while ((strLine = br.readLine()) != null && strLine.trim().length() > 0) {
                source_lines.add(strLine);
                // Limit 2 splits only at the first '=', so "{url}=a=b" gives url "a=b"; lines
                // without '=' or with unknown keys set no field but are still kept in source_lines
                // for getValue.
                String[] columns = strLine.split("=", 2);
                if (columns.length == 2){
                    if (columns[0].equals("{type}")) {
                        this.type = columns[1];
                    }else if (columns[0].equals("{url}")){
                        this.url = columns[1];
                    }else if (columns[0].equals("{header}")){
                        this.header = columns[1];
                    }else if (columns[0].equals("{message}")){
                        this.message = columns[1];
                    }else if (columns[0].equals("{pagemode}")) {
                        this.pagemode = columns[1];
                    }
                }

            }
            // Reached only if the loop ended without an exception; for a data file /x/123 the log
            // read is /x/123.log.
            String log_path = pFile.getAbsolutePath() + ".log";
            this.log = ReadLogFirstLine(log_path);

        } catch (Exception ex) {}
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Returns just the first line, or "" when the file is empty, missing or unreadable.
     */
    private String ReadLogFirstLine(String path) {
        File file = new File(path);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            if (line != null) {
                text.append(line);
            }
            br.close();
        }
        catch (IOException e) {
        }
        return text.toString();
    }

    public String getFileDateHuman(){
        // The file name must be a plain number of epoch milliseconds, or parseLong throws
        // NumberFormatException.
        long millis = Long.parseLong(this.file.getName());
        Date date = new Date(millis);
        return date.toGMTString();
    }

    /**
     * Compares the whole key text case-insensitively, braces included, so "{URL}" finds a
     * "{url}=..." line; the first matching line wins, only lines before the first blank line are
     * searched, and "" is returned when none match.
     */
    public String getValue(String key){
        String[] columns;
        int i = 0;
        for (i=0 ; i<this.source_lines.size(); i++){
            columns = this.source_lines.get(i).split("=", 2);
            if (columns.length == 2) {
                if (columns[0].toLowerCase().equals(key.toLowerCase())) {
                    return columns[1];
                }
            }
        }

        return "";
    }

    /**
     * Joins lines with no separator, so a file holding "a" and "b" on two lines yields "ab"; any
     * exception yields "".
     */
    public String readFileAsString(String filePath) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line = "";
            String result = "";
            while((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            return result;
        }catch (Exception ex){
            return "";
        }
    }
}
