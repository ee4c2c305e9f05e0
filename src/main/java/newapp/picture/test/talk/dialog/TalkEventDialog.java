/*
 * Asks for confirmation before deleting a talk. Only the positive button starts DeleteTalkTask,
 * with the talk's id and the caller's callback; the negative button just closes the dialog. The
 * same context serves both the dialog and the task.
 */
package newapp.picture.test.talk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.talk.model.Talk;
import newapp.picture.test.talk.task.DeleteTalkTask;

/** Asks before deleting one's own talk; on yes, DeleteTalkTask runs and reports to the callback. */
public class TalkEventDialog {

	public static void show(final Context context, final Talk talk, final ResultCallback<DeleteTalkTask> callback) {
		new AlertDialog.Builder(context)
				.setMessage("게시물을 삭제하시겠습니까?")
				.setPositiveButton("삭제", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The task is created only on the click, so a cancelled dialog sends no
						// request.
						new DeleteTalkTask(context, talk.id, callback).execute();
					}
				})
				.setNegativeButton("취소", null)
				.create()
				.show();
	}
}
