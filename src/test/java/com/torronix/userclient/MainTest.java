/*
 * Integration tests that drive Main's interactive menu against a live PostgreSQL database and
 * Kafka broker, both located through config.ini. One-time setup opens a JDBC connection and a
 * Kafka consumer. Before each test, setUp empties the three tables, moves the consumer past all
 * existing records and redirects stdout and stderr into buffers. Each test feeds menu answers
 * through type, which swaps the runner's reader and runs it. It then checks the printed text,
 * table contents via rows, and the update records produced during the test via updateKeys.
 */
package com.torronix.userclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the menu against the PostgreSQL and Kafka broker that services.sh starts. */
class MainTest {
    static Config config;
    static Connection db;
    static KafkaConsumer<String, String> consumer;
    /**
     * Only partition 0 is read, so updateKeys counts only the records that land there.
     */
    static final TopicPartition UPDATES = new TopicPartition("model-updates", 0);
    /**
     * Captured once so restore can put the real streams back after each test has redirected them.
     */
    static final PrintStream OUT = System.out, ERR = System.err;

    Main.RunnerOptions runner;
    /**
     * JUnit's default per-method lifecycle gives each test fresh buffers, but output from several
     * type calls in one test accumulates in them.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    @BeforeAll
    static void connect() throws Exception {
        config = new Config("config.ini");
        db = DriverManager.getConnection("jdbc:postgresql://" + config.dbLoc + "/" + config.dbName,
                config.dbUser, config.dbPassword);
        Properties props = new Properties();
        props.put("bootstrap.servers", config.brokers);
        consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
        // assign needs no group.id, and offsets are positioned by hand in setUp rather than by
        // group management.
        consumer.assign(List.of(UPDATES));
    }

    @BeforeEach
    void setUp() throws Exception {
        // Clearing the tables first means each test's assertions see only the rows it inserted or
        // caused.
        for (String table : new String[] {"word_dictionary", "templates", "time_windows"}) {
            sql("DELETE FROM " + table);
        }
        consumer.seekToEnd(List.of(UPDATES));
        // seekToEnd is lazy, and position forces the end offset to be resolved now. Otherwise a
        // later poll could resolve it after the menu had already sent its records and skip them.
        consumer.position(UPDATES);
        runner = new Main.RunnerOptions(config);
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(OUT);
        System.setErr(ERR);
    }

    void type(String... lines) throws Exception {
        // For example, type("3", "Happy Day", "0.8") supplies "3\nHappy Day\n0.8\n\n", a blank
        // line after the last answer.
        runner.br = new BufferedReader(new StringReader(String.join("\n", lines) + "\n\n"));
        runner.run();
    }

    void sql(String sql, Object... values) throws Exception {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, so values[0] binds to the first ?.
            statement.setObject(i + 1, values[i]);
        }
        statement.execute();
    }

    List<String> rows(String query) throws Exception {
        // Only column 1 is read, so callers fold what they check into one text column, for example
        // word || ' ' || score.
        ResultSet rs = db.prepareStatement(query).executeQuery();
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            rows.add(rs.getString(1));
        }
        return rows;
    }

    /** Keys of the update records sent since setUp, after checking each record's value. */
    List<String> updateKeys(int expected) {
        List<String> keys = new ArrayList<>();
        // The 30 second deadline stops the loop when fewer records than expected ever arrive.
        long deadline = System.currentTimeMillis() + 30_000;
        boolean last = false;
        while (!last) {
            // One more poll after the expected count, so that a record too many is seen.
            last = keys.size() >= expected || System.currentTimeMillis() > deadline;
            for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(1000))) {
                JSONObject value = new JSONObject(r.value());
                assertEquals("sentiment-model", value.get("model"));
                assertEquals("update-dict", value.get("message-type"));
                assertEquals("none", value.get("content"));
                // Exactly three fields are allowed, so any extra field in the message fails the
                // test.
                assertEquals(3, value.length());
                keys.add(r.key());
            }
        }
        return keys;
    }

    @Test
    void startNeedsAnIniFileAndEndsWithTheInput() throws Exception {
        Main.main(new String[0]);
        // With no arguments, main only writes this message to stderr.
        assertEquals("Please provide the location of the .ini file. Exiting ...\n", err.toString());

        System.setIn(new ByteArrayInputStream(new byte[0]));
        // With empty stdin, main must return within 30 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Main.main(new String[] {"config.ini"}));
    }

    @Test
    void addWordStoresItNormalizedAndSendsAnUpdate() throws Exception {
        type("3", "Happy Day", "0.8");
        assertTrue(out.toString().contains("Inserted happy correctly"));
        // "Happy Day" is stored as just "happy" with score 0.8, and the row renders as "happy
        // 0.8".
        assertEquals(List.of("happy 0.8"), rows("SELECT word || ' ' || score FROM word_dictionary"));
        assertEquals(List.of("1"), updateKeys(1));
    }

    @Test
    void listWordsPrintsThemOrderedByWord() throws Exception {
        sql("INSERT INTO word_dictionary (word, score) VALUES (?, ?), (?, ?)", "zebra", -1.0, "apple", 0.5);
        type("0");
        // Each column is padded to 15 characters and scores show two decimals, so -1.0 prints as
        // "-1.00". Rows come in word order, so apple precedes zebra.
        assertTrue(out.toString().contains("\nWORD           SCORE          \n"
                + "apple          0.50           \n"
                + "zebra          -1.00          \n\n"), out.toString());
    }

    @Test
    void deleteWordSendsAnUpdateOnlyWhenAWordGoes() throws Exception {
        sql("INSERT INTO word_dictionary (word, score) VALUES (?, ?), (?, ?)", "good", 1.0, "bad", -1.0);
        type("2", "good");
        type("2", "nothing");
        type("2", "bad");
        assertTrue(out.toString().contains("Deleted good correctly"));
        assertTrue(out.toString().contains("Couldn't delete nothing"));
        assertEquals(List.of(), rows("SELECT word FROM word_dictionary"));
        // Three deletions on the same runner yield only keys 1 and 2, because the failed delete of
        // "nothing" sends no update.
        assertEquals(List.of("1", "2"), updateKeys(2));
    }

    @Test
    void deleteAllWordsCountsThem() throws Exception {
        sql("INSERT INTO word_dictionary (word, score) VALUES (?, ?), (?, ?)", "good", 1.0, "bad", -1.0);
        type("1");
        assertTrue(out.toString().contains("Deleted 2 words"));
        assertEquals(List.of("0"), rows("SELECT count(*) FROM word_dictionary"));
        assertEquals(List.of("1"), updateKeys(1));
    }

    @Test
    void deleteOldTimeWindowsAsksForADateAndConfirmation() throws Exception {
        sql("CREATE TABLE IF NOT EXISTS tpl_plain (time_window_id bigint)");
        sql("CREATE TABLE IF NOT EXISTS tpl_quoted (time_window_id bigint)");
        sql("DELETE FROM tpl_plain");
        sql("DELETE FROM tpl_quoted");
        // One name is stored with double quotes, which checks that a quoted template table is
        // cleaned as well as a plain one.
        sql("INSERT INTO templates (table_name) VALUES (?), (?)", "tpl_plain", "\"tpl_quoted\"");
        // Window 1 starts before the chosen cutoff and window 2 after it, so only window-1 rows
        // are expected to go.
        sql("INSERT INTO time_windows (id, start_time) VALUES (?, ?), (?, ?)", 1L, 1000L, 2L, 4_000_000_000_000L);
        sql("INSERT INTO tpl_plain (time_window_id) VALUES (?), (?)", 1L, 2L);
        sql("INSERT INTO tpl_quoted (time_window_id) VALUES (?), (?), (?)", 1L, 1L, 2L);
        String all = "SELECT (SELECT string_agg(id::text, ',' ORDER BY id) FROM time_windows) || ' '"
                + " || (SELECT string_agg(time_window_id::text, ',' ORDER BY time_window_id) FROM tpl_plain) || ' '"
                + " || (SELECT string_agg(time_window_id::text, ',' ORDER BY time_window_id) FROM tpl_quoted)";

        // An invalid date and an empty line precede a valid date, and answering n must leave every
        // row in place.
        type("4", "2020-13-45 00:00:00", "", "2020-01-10 23:13:26", "n");
        assertTrue(err.toString().contains("Couldn't parse your input correctly"));
        assertTrue(out.toString().contains("No data delection took place."));
        // The string lists time_windows ids, then tpl_plain, then tpl_quoted: "1,2 1,2 1,1,2"
        // means nothing was deleted.
        assertEquals(List.of("1,2 1,2 1,1,2"), rows(all));

        type("4", "2020-01-10 23:13:26", "y");
        assertTrue(out.toString().contains("Deleted data succesfuly."));
        // After confirming with y, only window 2 remains in all three tables, including both rows
        // of tpl_quoted for window 1 gone.
        assertEquals(List.of("2 2 2"), rows(all));
    }

    @Test
    void badInputChangesNothing() throws Exception {
        type("3", "word", "abc");
        assertTrue(err.toString().contains("java.lang.NumberFormatException"));
        // A word starting with a digit is rejected both when adding ("1st") and when deleting
        // ("42").
        type("3", "1st", "0.5");
        type("2", "42");
        assertTrue(err.toString().contains("The word must start with a letter"));
        assertEquals(List.of(), rows("SELECT word FROM word_dictionary"));

        type("9");
        assertTrue(err.toString().contains("Couldn't find the selected option. Please try again"));
        // None of the rejected inputs, including the unknown option 9, may send an update record.
        assertEquals(List.of(), updateKeys(0));
    }
}
