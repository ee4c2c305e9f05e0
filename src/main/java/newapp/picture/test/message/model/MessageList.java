/*
 * Holds a list of conversation items that can be searched by target id, put in order by each
 * item's own comparison, and trimmed to a given set of target ids.
 */
package newapp.picture.test.message.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MessageList extends ArrayList<MessageListItem> {

    /**
     * Returns the first item whose targetId matches, or -1.
     */
    public int indexOfTargetId(String targetId) {
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).targetId.equals(targetId)) return i;
        }
        return -1;
    }

    public void sortByDate() {
        // Uses MessageListItem.compareTo, so items with unread messages come first and newer dates
        // lead within each group.
        Collections.sort(this);
    }

    public void retainTargetIds(ArrayList<String> targetList) {
        // A null list leaves every item in place rather than emptying the list.
        if (targetList == null) return;
        Iterator<MessageListItem> iterator = this.iterator();
        while (iterator.hasNext()) {
            MessageListItem item = iterator.next();
            // Removing through the iterator lets the loop delete items while walking.
            if (!targetList.contains(item.targetId)) iterator.remove();
        }
    }
}
