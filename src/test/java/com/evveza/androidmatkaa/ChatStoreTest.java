/*
 * Checks ChatDao against Room, making every call through Background.store because Room refuses the
 * main thread. It covers reads by direction with limit and offset, lookups, clearing, the two
 * insert conflict rules and the seeded sync row.
 */
package com.evveza.androidmatkaa;

import static com.evveza.androidmatkaa.Background.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    private final ChatDao dao = MyApplication.getChatDatabase().chatDao();

    /**
     * Shared with ChatActivityTest: a text-only chat whose message is "text " followed by the id.
     */
    static Chat chat(String id, String from, String to, long time) {
        return new Chat(id, from, to, "text " + id, "", "", "", time);
    }

    private List<String> ids(String from, String to, int limit, int offset) throws Exception {
        // Keeps only the ids, so that order and paging compare as plain lists.
        return store(() -> dao.getChats(from, to, limit, offset)).stream().map(Chat::getMessageId).collect(Collectors.toList());
    }

    @Test
    public void chatsReadBackByDirectionNewestFirst() throws Exception {
        store(() -> {
            dao.insertChat(chat("a", "555", "admin", 1000));
            dao.insertChat(chat("b", "admin", "555", 2000));
            dao.insertChat(chat("c", "555", "admin", 3000));
            return null;
        });
        // Only rows from 555 to admin, newest first: c (3000), then a (1000); b goes the other
        // way.
        assertEquals(List.of("c", "a"), ids("555", "admin", 10, 0));
        // Limit 1 after skipping 1 leaves the second newest, a.
        assertEquals(List.of("a"), ids("555", "admin", 1, 1));
        assertEquals(List.of("b"), ids("admin", "555", 10, 0));
        assertTrue(store(() -> dao.isChatExists("b")));
        assertFalse(store(() -> dao.isChatExists("z")));
        assertEquals("text b", store(() -> dao.getChatByMessageId("b")).getMessage());

        // clearData returns the number of rows removed, here all 3.
        assertEquals(3, (int) store(dao::clearData));
        assertFalse(store(() -> dao.isChatExists("a")));
    }

    @Test
    public void insertChatRefusesATakenIdWhileInsertChatsReplaces() throws Exception {
        store(() -> {
            dao.insertChat(chat("a", "555", "admin", 1000));
            return null;
        });
        ExecutionException refused = assertThrows(ExecutionException.class, () -> store(() -> {
            dao.insertChat(chat("a", "555", "admin", 2000));
            return null;
        }));
        // store wraps the failure, so the constraint error arrives as the cause of the
        // ExecutionException.
        assertTrue(refused.getCause() instanceof SQLiteConstraintException);

        store(() -> {
            dao.insertChats(List.of(new Chat("a", "555", "admin", "edited", "", "", "", 2000)));
            return null;
        });
        // insertChats replaced the row in place: same id, new text.
        assertEquals("edited", store(() -> dao.getChatByMessageId("a")).getMessage());
    }

    @Test
    public void syncTimestampRowExistsFromCreation() throws Exception {
        // The create callback's row reads 0 before any sync.
        assertEquals(0L, (long) store(dao::getLastSyncTimestamp));
        store(() -> {
            dao.updateLastSyncTimestamp(1234L);
            return null;
        });
        assertEquals(1234L, (long) store(dao::getLastSyncTimestamp));
        assertEquals(0, (int) store(dao::isDefaultExist));
    }
}
