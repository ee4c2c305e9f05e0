package newapp.picture.test.around.model;

import java.util.ArrayList;

/**
 * The rows of the around list, filled in place by AroundListTask.
 */
public class AroundItemList extends ArrayList<AroundItem> {
	private static final long serialVersionUID = 1L;
}
