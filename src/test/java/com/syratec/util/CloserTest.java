package com.syratec.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CloserTest {

    private final List<String> closed = new ArrayList<>();

    private void register(Closer1<IOException> closer, String name, IOException failure) {
        closer.new Resource<String>(name) {
            @Override
            protected void close() throws IOException {
                closed.add(ref);
                if (failure != null) {
                    throw failure;
                }
            }
        };
    }

    @Test
    public void closedInReverseOrderFirstFailureRethrown() {
        Closer1<IOException> closer = Closer.create(IOException.class);
        register(closer, "a", new IOException("a"));
        closer.new Action() {
            @Override
            protected void close() {
                closed.add("action");
            }
        };
        register(closer, "b", new IOException("b"));
        register(closer, "c", null);
        try {
            closer.close();
            fail();
        } catch (IOException e) {
            assertEquals("b", e.getMessage());
        }
        assertEquals(Arrays.asList("c", "b", "action", "a"), closed);
    }

    @Test
    public void suppressAndRethrow() throws Exception {
        Closer1<IOException> closer = Closer.create(IOException.class);
        register(closer, "a", new IOException("a"));
        IOException thrown = new IOException("body");
        try {
            closer.rethrow(thrown);
        } catch (IOException e) {
            assertSame(thrown, e);
        } finally {
            closer.close();
        }
        register(closer, "b", null);
        closer.close();
        assertEquals(Arrays.asList("a", "b"), closed);
    }

    @Test
    public void secondExceptionTypeAndUncheckedRethrown() throws Exception {
        Closer2<IOException, SQLException> closer = Closer.create(IOException.class, SQLException.class);
        closer.new Resource<String>("db") {
            @Override
            protected void close() throws SQLException {
                throw new SQLException("db");
            }
        };
        try {
            closer.close();
            fail();
        } catch (SQLException e) {
            assertEquals("db", e.getMessage());
        }
        closer.new Action() {
            @Override
            protected void close() {
                throw new IllegalStateException("unchecked");
            }
        };
        try {
            closer.close();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("unchecked", e.getMessage());
        }
    }
}
