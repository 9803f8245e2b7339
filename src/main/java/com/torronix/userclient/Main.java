package com.torronix.userclient;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main class for controlling the operation of the application.
 */
public class Main {

    private static Integer NUMBER_THREADS = 8;

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the ini path, is accepted; anything else exits without connecting.
        if (args.length != 1) {
            System.err.println("Please provide the location of the .ini file. Exiting ...");
            return;
        }

        String iniFileLoc = args[0];
        // Config and the database connection are built before the loop; a failure here ends the
        // program.
        RunnerOptions runner = new RunnerOptions(new Config(iniFileLoc));
        // Once the options and the db connection are setup, the program
        // loops letting the user execute the desired commands until the
        // standard input ends; the producer then sends what it still holds
        try {
            while (true) {
                runner.run();
            }
        } catch (EOFException e) {
            runner.prod.close();
        }
    }

    /**
     * Class that abstract the execution of the application.
     */
    public static class RunnerOptions {
        private Config config;
        public DBConnection connection;
        public Map<Integer, Runnable> commands = new HashMap<Integer, Runnable>();
        public Map<Integer, String> aliases = new HashMap<Integer, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        Producer prod;

        /**
         * Constructor for the RunnerOptions
         * @param config the configuration class for the application.
         * @throws SQLException returned if there is an error in the connection
         * to the database
         */
        public RunnerOptions(Config config) throws SQLException {
            this.config = config;
            // Opens the connection and the Kafka producer once; every command shares them.
            connection = new DBConnection(config.dbLoc, config.dbName, config.dbUser, config.dbPassword);
            prod = new Producer(config.brokers);

            // Keys in commands and aliases must match, since the menu is printed from aliases but
            // executed from commands.
            commands.put(0, () -> listWords());
            aliases.put(0, "List words");

            commands.put(1, () -> deleteAllWords());
            aliases.put(1, "Delete all words");

            commands.put(2, () -> deleteWord());
            aliases.put(2, "Delete specific word");

            commands.put(3, () -> addWord());
            aliases.put(3, "Add word");

            commands.put(4, () -> deleteOldTimeWindows());
            aliases.put(4, "Delete old time windows");
        }

        /**
         * Run the prompt selected by the user and prints info about it.
         * @throws IOException in case that reading the input fails while
         * waiting for the user to continue, or EOFException once the
         * standard input has ended
         */
        public void run() throws IOException {
            try {
                // Lists all the available options and their aliases
                System.err.println("\n Listing available options: ");
                // HashMap order is not guaranteed to follow the keys, though small integer keys
                // usually print in order.
                for (Map.Entry<Integer, String> alias : aliases.entrySet()) {
                    System.out.println(String.format("[%d] %s", alias.getKey(), alias.getValue()));
                }

                // Let's the user choose which command to run
                System.out.println("Please enter the integer of the desired option.");
                // Non-numeric input throws NumberFormatException, caught below; a valid number
                // with no command falls through to the default message.
                Integer option = getInteger();
                // If the command selected is not valid, defaults tp a
                // anonymous function that alerts the user
                Runnable r = commands.getOrDefault(option, () ->
                     {
                        System.err.println("Couldn't find the selected option. Please try again");
                    }
                );
                // Runs the functions
                r.run();
            } catch (IOException e) {
                // Exceptions from commands are caught inside each command, so these only cover
                // reading the option.
                System.err.println(e);
            } catch (NumberFormatException e) {
                System.err.println(e);
            } finally {
                // After every execution of a command, the program
                // will pause to let the user go through the output
                // of the operation
                System.out.println("Press enter to continue");
                // Runs even after errors, so every pass waits for enter; a closed stdin makes
                // readLine return null here, which ends the loop in main.
                if (br.readLine() == null) {
                    throw new EOFException("The standard input has ended");
                }
            }
        }


        /**
         * Deletes all time_windows and its subdata created before specified date
         */
        public void deleteOldTimeWindows() {
            try {
                // Timestamp is in local time, converted to epoch milliseconds, and compared
                // directly against start_time.
                Long endDate = getDate();
                System.out.println(String.format("Are you sure you want to delete all data previous to %s / %s (local time)? This operation could take several hours and is not reversible. [y/n]", new Timestamp(endDate).toGMTString(), new Timestamp(endDate).toLocaleString()));
                Boolean doDel = getBoolean();

                if (doDel) {
                    // user certified deletion
                    connection.deleteTimeWindows(endDate);
                    // Reached only when deleteTimeWindows returns without throwing.
                    System.out.println(String.format("Deleted data succesfuly."));
                } else {
                    System.out.println(String.format("No data delection took place."));
                }
            } catch (SQLException e) {
                System.err.println(e);
            } catch (IOException e) {
                System.err.println(e);
            }
        }


        /**
         * Lists the words in the dictionary
         */
        public void listWords() {
            try {
                // Queries the words from the DB
                List<DBConnection.Word> words = connection.getWordScores();
                // Let's the user read the results
                System.out.print(String.format("\n%-15s%-15s\n", "WORD", "SCORE"));
                for (DBConnection.Word w : words) {
                    System.out.println(w.toString());
                }
                System.out.println();
            } catch (SQLException e) {
                System.err.println(e);
            }
        }

        /**
         * Deletes all words in the database
         */
        public void deleteAllWords() {
            try {
                // Deletes the words in the database and alerts the user
                int del = connection.deleteAllWords();
                System.out.println(String.format("Deleted %d words", del));
                // Sends the update message through Kafka
                sendUpdate();
            } catch (SQLException e) {
                System.err.println(e);
            }
        }

        /**
         * Allows for the deletion of a specific word from the dictionary
         */
        public void deleteWord() {
            try {
                // Gets the word to be deleted
                System.out.println("Enter the word that you want to delete:");
                // Input is normalized before deletion, so it must match the stored lowercase form.
                String word = getWord();

                // Deletes the word
                Boolean r = connection.deleteWord(word);

                // Alerts the user about the outcome
                if (r) {
                    System.out.println(String.format("Deleted %s correctly", word));
                    // Sends the update via Kafka
                    sendUpdate();
                } else {
                    System.out.println(String.format("Couldn't delete %s", word));
                }
            } catch (SQLException e) {
                System.err.println(e);
            } catch (IOException e) {
                System.err.println(e);
            }
        }

        /**
         * Allows for the insertion of a specific word into the dictionary
         */
        public void addWord() {
            try {
                // Gets the word to be inserted
                System.out.println("Enter the word that you want to insert:");
                String word = getWord();

                // Gets the string representing the word's score
                System.out.println("Enter the score:");
                // A non-numeric score throws NumberFormatException, which is not caught here and
                // propagates to run().
                Double score = getDouble();

                // Inserts the word into the database
                Boolean r = connection.addWord(word, score);

                // Alerts the user about the outcome
                if (r) {
                    System.out.println(String.format("Inserted %s correctly", word));
                    // Sends the update through a Kafka Message
                    sendUpdate();
                } else {
                    System.out.println(String.format("Couldn't insert %s", word));
                }
            } catch (SQLException e) {
                System.err.println(e);
            } catch (IOException e) {
                System.err.println(e);
            }
        }

        /**
         * Gets the word from the command line and normalizes it.
         * @return the normalized word string.
         * @throws IOException in case that there is an error reading the
         * input, or that it doesn't start with a letter.
         */
        public String getWord() throws IOException {
            String s = this.br.readLine();
            // Keeps only the leading run of letters, e.g. "Hello World" becomes "hello". Input
            // starting with a non-letter holds no word and is refused; a closed stdin gives null
            // and throws NullPointerException.
            String word = s.toLowerCase().split("[^a-z]", -1)[0];
            if (word.isEmpty()) {
                throw new IOException("The word must start with a letter");
            }
            return word;
        }

        /**
         * Gets the score from the command line.
         * @return the double value of the score entered by the user.
         * @throws IOException in case that the user closes the standard
         * input.
         * @throws NumberFormatException in case that the string can't be
         * converted to double.
         */
        public Double getDouble() throws IOException, NumberFormatException {
            String s = this.br.readLine();
            // Accepts anything Double.parseDouble does, including "NaN" and "Infinity".
            return Double.parseDouble(s);
        }

        /**
         * Gets an integer from the command line.
         * @return the integer value entered by the user.
         * @throws IOException in case that the user closes the standard
         * input.
         * @throws NumberFormatException in case that the string can't be
         * converted to integer.
         */
        public Integer getInteger() throws IOException, NumberFormatException {
            String s = this.br.readLine();
            return Integer.parseInt(s);
        }


        /**
         * Gets a boolean from the command line.
         * @return true if the user entered "y" or "yes", false otherwise.
         * @throws IOException in case that the user closes the standard
         * input.
         */
        public Boolean getBoolean() throws IOException, NumberFormatException {
            // Null from a closed stdin throws NullPointerException rather than returning false.
            String s = this.br.readLine().trim().toLowerCase();
            // Only "y" or "yes", in any case, confirm; everything else, including empty input,
            // means no.
            return s.equals("y") || s.equals("yes");
        }

        /**
         * Gets a date from the user in format yyyy-MM-dd HH:mm:ss
         * @return long representation of the date since UNIX epoch
         * @throws IOException in case that the user closes the application
         */
        public Long getDate() throws IOException {
            System.out.println("We are going to be deleting all data that was produced before the date your provide.");
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Repeats until a date parses; null input on a closed stdin is not a
            // DateTimeParseException and escapes the loop.
            while (true) {
                System.out.println("Please provide the limit date time in format yyyy-MM-dd HH:mm:ss (for example 2020-01-10 23:13:26)");
                String s = this.br.readLine();
                try {
                    // Parsed as local date-time, so the epoch value depends on the JVM's default
                    // time zone.
                    Timestamp t = Timestamp.valueOf(LocalDateTime.from(f.parse(s)));
                    return t.getTime();
                } catch (DateTimeParseException e) {
                    System.err.println("\nCouldn't parse your input correctly. Please press enter to continue.");
                    br.readLine();
                }
            }
        }

        /**
         * Sends an update through the Producer to let the model recompute
         * the scores.
         */
        public void sendUpdate() {
            this.prod.sendUpdate();
        }


    }
}
