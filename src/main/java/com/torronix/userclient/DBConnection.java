package com.torronix.userclient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBConnection {

    public Connection c = null;
    public Boolean connected = false;
    public String dbName;

    /**
     * Creates a connection to the database.
     * The DBConnection class provides called with several helper methods to
     * interact with the databasa (hence the name).
     * @param address address of the database.
     * @param dbName  name of the database.
     * @param user    db user
     * @param password db password
     * @throws SQLException if connection fails.
     */
    public DBConnection(String address, String dbName, String user, String password ) throws SQLException {
        try {
            // Connects to the database
            Class.forName("org.postgresql.Driver");
            String url = String.format("jdbc:postgresql://%s/%s", address, dbName);
            this.c = DriverManager.getConnection(url,user,password);
            connected = true;
            this.dbName = dbName;
        } catch ( Exception e ) {
            // Any failure, including a missing driver class, is printed and rethrown as a plain
            // SQLException, so callers see only the generic message.
            System.err.println( e.getClass().getName()+": "+ e.getMessage() );
            throw new SQLException("Couldn't connect to DB");
        }
    }

    /**
     * Helper class that facilitates storage and display of words in the
     * dictionary.
     */
    public static class Word {
        String word;
        Double score;
        public Word(String word, Double score) {
            this.score = score;
            this.word = word;
        }
        @Override
        public String toString() {
            // Pads word and score to 15 columns each, matching the header printed by listWords.
            return String.format("%-15s%-15.2f", this.word, this.score);
        }
    }

    /**
     * Returns all the words in the dictionary with their scores, ordered
     * by word.
     * @throws SQLException if something fails during query.
     */
    public List<Word> getWordScores() throws SQLException {
        String sql = "SELECT word, score FROM word_dictionary ORDER BY word";
        // Prepares statement; closing it closes its result set too
        try (PreparedStatement preparedStatement = this.c.prepareStatement(sql)) {
            // Queries the database
            ResultSet rs = preparedStatement.executeQuery();
            List<Word> words = new ArrayList<Word>();
            while (rs.next()) {
                // Loads the words into the class
                words.add(new Word(rs.getString("word"), rs.getDouble("score")));
            }
            return words;
        }
    }

    /**
     * Deletes all the words in the database
     * @throws SQLException if db operation fails.
     */
    public Integer deleteAllWords() throws SQLException {
        String sql = "DELETE FROM word_dictionary";
        // Prepares statement
        try (PreparedStatement preparedStatement = this.c.prepareStatement(sql)) {
            // Queries the database
            return preparedStatement.executeUpdate();
        }
    }

    /**
     * Insert a word into the database
     * @param word  string to be inserted. "Word"
     * @param score double to be inserted. "Score"
     * @return True if successful. False otherwise.
     * @throws SQLException if insertion fails
     */
    public Boolean addWord(String word, Double score) throws SQLException {
        String sql = "INSERT INTO word_dictionary (word, score) VALUES (?, ?)";
        // Prepares statements
        try (PreparedStatement preparedStatement = this.c.prepareStatement(sql)) {
            // Builds the word
            preparedStatement.setString(1, word);
            // setDouble unboxes, so a null score throws NullPointerException before the insert runs.
            preparedStatement.setDouble(2, score);
            // Queries the database and evaluates the result
            return preparedStatement.executeUpdate() == 1;
        }
    }


    /**
     * Delete the word specified by the user.
     * @param word string where word to be deleted is stored
     * @return true if successful
     * @throws SQLException if db conection fails
     */
    public Boolean deleteWord(String word) throws SQLException {
        String sql = "DELETE FROM word_dictionary WHERE word = ?";
        // Prepares statements
        try (PreparedStatement preparedStatement = this.c.prepareStatement(sql)) {
            // Builds the word to be deleted
            preparedStatement.setString(1, word);
            // Queries the database and evaluates the result
            return preparedStatement.executeUpdate() > 0;
        }
    }


    /**
     * Deletion that may require a lot of time.
     * @param startTime THe maximum timestamp to be erased
     * @return the rows deleted
     * @throws SQLException whenever the query fails.
     */
    public Integer deleteTimeWindows(Long startTime) throws SQLException {
        // Get all the table names to be looked at
        String sql = "SELECT table_name FROM templates";
        // Scrollable result set is required so the cursor can jump to the last row to count tables
        // and then rewind.
        PreparedStatement preparedStatement = this.c.prepareStatement(sql,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = preparedStatement.executeQuery();

        // Creates a progress tracker
        int size = 0;
        // Counting by last()/getRow() then beforeFirst() leaves the cursor before the first row,
        // ready for the loop below.
        if (rs != null) {
            rs.last();    // moves cursor to the last row
            size = rs.getRow(); // get row id
            rs.beforeFirst();
        }

        // Loops through every table and deletes data
        int dels = 0;
        int count = 0;
        // Progress prints about every 5 percent; e.g. 45 tables gives segment_size 3, so 15
        // reports. With no tables it is 0 and the guard below skips printing.
        int segment_size = (int)Math.ceil(size / 20.0);
        while (rs.next()) {
            // Table names come from the templates table, with double quotes stripped, and are
            // concatenated into the SQL because identifiers cannot be bound as parameters.
            String tableName = rs.getString("table_name").replace('"', ' ').trim();
            // Rows in each template table are deleted through their time_window_id before the
            // windows themselves, so the windows still exist for the join.
            String sqlDelete = "DELETE FROM " + tableName +
                                " USING time_windows WHERE time_window_id = time_windows.id " +
                                    " AND start_time < ?";
            try (PreparedStatement deleteStatement = this.c.prepareStatement(sqlDelete)) {
                deleteStatement.setLong(1, startTime);
                dels += deleteStatement.executeUpdate();

                // Updates progress
                count++;
                if (segment_size > 0 && count % segment_size == 0) {
                    System.out.println(String.format("%.1f%%  completed", (double)count / size * 100.0));
                }
            }
        }
        preparedStatement.close();
        System.err.println(dels);

        // Deletes time window themselves
        sql = "DELETE FROM time_windows WHERE start_time < ?";
        try (PreparedStatement windowsStatement = this.c.prepareStatement(sql)) {
            windowsStatement.setLong(1, startTime);
            return windowsStatement.executeUpdate();
        }
    }
}
