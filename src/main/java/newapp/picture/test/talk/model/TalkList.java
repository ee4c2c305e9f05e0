package newapp.picture.test.talk.model;

import java.util.ArrayList;

/** The talks shown on the board, in the server's order. */
public class TalkList extends ArrayList<Talk> {

	/** The position of the talk with this id, or -1. */
	public int indexOfId(String id) {
		for (int i = 0; i < size(); i++) {
			if (get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}
}
