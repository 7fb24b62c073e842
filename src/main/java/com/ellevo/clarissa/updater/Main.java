package com.ellevo.clarissa.updater;

import java.io.IOException;

/**
 * Command-line start: Main URL PATH updates the response script at PATH from the pairs at URL.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        Updater.updateFromUrl(args[0]).updatePythonFile(args[1]);
    }

}
