/*
 * Checks which cards getCardSet returns and how it numbers them, on the six-card set from sixCards
 * where q2 was last answered wrong and q5 last answered right. The first test asks for fewer
 * cards, more cards and all cards, then turns on narrow-down and non-reviewed priority through
 * setKey on the same manager, so each setting stays on for the later calls. The second test turns
 * on random order and draws many times to check that the choice still follows priority while the
 * order changes.
 */
package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The questions getCardSet picks for the study screen. */
@RunWith(RobolectricTestRunner.class)
public class StudyQuestionsTest {

    @Test
    public void amountPriorityAndNarrowDown() {
        FlashCardManager manager = sixCards();
        // Asking for 4 of 6 leaves out two cards; the test expects q2 to be kept and q5 to be left
        // out.
        ArrayList<FlashCardManager.FlashCard> four = manager.getCardSet(4, true);
        assertEquals(4, four.size());
        assertTrue(ques(four).contains("q2")); // last answered wrong
        assertTrue(!ques(four).contains("q5")); // last answered right
        // positionMainActivity is the 1-based place in the returned list over the list size.
        assertEquals("1/4", four.get(0).positionMainActivity);
        assertEquals("4/4", four.get(3).positionMainActivity);

        // Asking for more cards than exist returns all six, so the labels end at "6/6".
        assertEquals(6, manager.getCardSet(10, true).size());
        assertEquals("6/6", manager.getCardSet(10, true).get(5).positionMainActivity);

        // With narrow-down on, asking for 10 still yields 5, because q5, the card last answered
        // right, is dropped.
        manager.getFlashCardSet().setKey(FlashCardManager.KEY_IS_NARROW_DOWN, FlashCardManager.ENABLED);
        ArrayList<FlashCardManager.FlashCard> narrowed = manager.getCardSet(10, true);
        assertEquals(5, narrowed.size());
        assertTrue(!ques(narrowed).contains("q5"));

        // Narrow-down is still on, so five cards remain; of those, q1, q3, q4 and q6 were never
        // asked, so asking for four with non-reviewed priority leaves out q2.
        manager.getFlashCardSet().setKey(FlashCardManager.KEY_IS_PRIORITIZING_NON_REVIEWED, FlashCardManager.ENABLED);
        assertTrue(!ques(manager.getCardSet(4, true)).contains("q2"));
    }

    @Test
    public void randomOrderStillPicksByPriority() {
        FlashCardManager manager = sixCards();
        manager.getFlashCardSet().setKey(FlashCardManager.KEY_IS_RANDOM, FlashCardManager.ENABLED);
        Set<String> orders = new HashSet<>();
        // Each round checks that a small draw still holds q2 and lacks q5, and that a full draw
        // repeats no card.
        for (int i = 0; i < 30; i++) {
            ArrayList<FlashCardManager.FlashCard> two = manager.getCardSet(2, true);
            assertTrue(ques(two).contains("q2"));
            assertTrue(!ques(two).contains("q5"));
            ArrayList<FlashCardManager.FlashCard> all = manager.getCardSet(6, true);
            assertEquals(6, new HashSet<>(all).size());
            orders.add(ques(all));
        }
        // Over 30 full draws, more than one distinct order shows that shuffling takes place.
        assertTrue(orders.size() > 1);
    }

    /** Cards q1..q6: q2 last answered wrong, q5 last answered right, the others not yet asked. */
    private static FlashCardManager sixCards() {
        FlashCardManager manager = new FlashCardManager(RuntimeEnvironment.getApplication());
        manager.createNewFlashCardSet("set.txt");
        for (int i = 1; i <= 6; i++) {
            manager.getFlashCardSet().addCardQA(manager.createFlashCard(i, "q" + i, "", "a" + i, ""));
        }
        // Cards were added in the order q1 to q6, so index 1 is q2 and index 4 is q5; these
        // setData calls give them the wrong and right histories the javadoc names.
        manager.getFlashCardSet().getAllFlashCards().get(1).setData(1, 0, 1);
        manager.getFlashCardSet().getAllFlashCards().get(4).setData(1, 1, 0);
        return manager;
    }

    private static String ques(ArrayList<FlashCardManager.FlashCard> cards) {
        StringBuilder s = new StringBuilder();
        // Appends a space after every question, so the whole string can serve as an order key and
        // contains("qN") matches one card.
        for (FlashCardManager.FlashCard card : cards) s.append(card.que).append(' ');
        return s.toString();
    }
}
