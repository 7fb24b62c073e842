/*
 * Downloads a JSON array of command/reply pairs with an HTTP POST and turns each pair into an
 * if-branch of a generated Python getResponse function. The static factory stores the URL in a
 * shared static field and returns an instance. updatePythonFile calls update for the response
 * body, parses it, and writes each pair to the script. Each text value goes through
 * toPythonLiteral before it is written into the script.
 */
package com.ellevo.clarissa.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updater downloads command/reply pairs and appends them to Clarissa's Python response script.
 *
 */
public class Updater {

    /**
     * Static, so every instance shares it and the most recent updateFromUrl call decides where
     * update posts.
     */
    private static String url;

    /**
     * Must run before update; otherwise url is still null when the request is built.
     */
    public static Updater updateFromUrl(String url){
        Updater.url = url;
        return new Updater();
    }

    public void updatePythonFile(String path) throws IOException {
        String lines = update();

        try {
            JSONArray mArray = new JSONArray(lines);
            for (int i = 0; i < mArray.length(); i++) {
                JSONObject mObject = mArray.getJSONObject(i);
                String command = mObject.getString("command");
                String reply = mObject.getString("reply");
                // Stops only when the variable exists and is empty; an unset variable gives null,
                // so writing goes on. The check runs before the first write, so an empty value
                // leaves the file untouched.
                if("".equals(System.getenv("CLARISSA_PATH"))){
                    System.out.println("Did you remember to run setup.py?");
                    return;
                }

                FileWriter mWriter;
                File mFile = new File(path);
                // Only a missing file gets the import and function header; the first pair creates
                // it, so later pairs in the same run append.
                if(!mFile.exists()){
                    mWriter = new FileWriter(mFile);
                    mWriter.write("import logger as log\n");
                    mWriter.write("def getResponse(messageToBot):");
                } else {
                    mWriter = new FileWriter(mFile, true);
                }

                // Tab indentation places each branch inside getResponse, and print without
                // parentheses is Python 2 syntax.
                mWriter.write("\n\tif \"" + toPythonLiteral(command) + "\" in messageToBot:");
                mWriter.write("\n\t\tprint \"Clarissa: " + toPythonLiteral(reply) + "\"");
                mWriter.flush();
                mWriter.close();
            }
            System.out.print("Sources updated successfully.");
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    /**
     * Returns the body as one string, or the exception's message if the request or read fails.
     */
    public String update(){
        System.out.println("Updating sources");
        InputStream mInput = null;
        try {
            //Request
            HttpClient mClient = new DefaultHttpClient();
            HttpPost mPost = new HttpPost(url);
            HttpResponse mResponse = mClient.execute(mPost);
            mInput = mResponse.getEntity().getContent();
        } catch (Exception e){
            e.printStackTrace();
            return e.getMessage();
        }

        try {
            //Converting to string
            BufferedReader mReader;
            mReader = new BufferedReader(new InputStreamReader(mInput, "UTF-8"), 8);
            StringBuilder mBuilder = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with no separator.
            while((line = mReader.readLine()) != null){
                mBuilder.append(line);
            }
            mInput.close();
            return mBuilder.toString();
        } catch (Exception e){
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Escapes text for a double-quoted Python literal: a"b becomes a\"b, and char 1 becomes \x01.
     */
    private static String toPythonLiteral(String value) {
        StringBuilder mBuilder = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': mBuilder.append("\\\\"); break;
                case '"': mBuilder.append("\\\""); break;
                case '\n': mBuilder.append("\\n"); break;
                case '\r': mBuilder.append("\\r"); break;
                case '\t': mBuilder.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        mBuilder.append(String.format("\\x%02x", (int) c));
                    } else {
                        mBuilder.append(c);
                    }
            }
        }
        return mBuilder.toString();
    }

}
