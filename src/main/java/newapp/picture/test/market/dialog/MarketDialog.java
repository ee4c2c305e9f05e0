/*
 * Asks the user to confirm deleting a market post in a dialog built from the shared popup_alert
 * layout, and starts a DeleteTask for the post's idx, with the caller's callback, only when the
 * positive button is pressed.
 */
package newapp.picture.test.market.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import newapp.picture.test.R;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.market.task.DeleteTask;
import newapp.picture.test.market.model.Market;

public class MarketDialog
{
    //----------------------------------------
    // 게시물 삭제 요청 다이얼로그
    //----------------------------------------

    /**
     * 게시물 삭제 요청 다이얼로그를 표시한다.
     *
     * @param context    현재 컨텍스트
     * @param market     삭제할 게시물
     * @param listener   삭제 요청 결과를 받을 리스너
     */
    public static void showDeleteDialog (final Context context, final Market market,
            final ResultCallback<DeleteTask> listener)
    {
        // 팝업창을 만든다
        View view = View.inflate(context, R.layout.popup_alert, null);
        // popup_alert must contain popup_title and popup_content; a missing id gives null and the
        // setText calls below throw.
        TextView titleView = (TextView)view.findViewById(R.id.popup_title);
        TextView contentView = (TextView)view.findViewById(R.id.popup_content);

        titleView.setText("장터 삭제");
        contentView.setText("게시물을 삭제하시겠습니까?");

        // The cancel button has a null listener, so it only closes the dialog and nothing is
        // requested.
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("삭제", new DialogInterface.OnClickListener() {

                    // 삭제를 요청한다
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        // market.idx is read at click time, not when the dialog opens; the
                        // listener is handed to the task and never called here.
                        DeleteTask task = new DeleteTask(context, market.idx, listener);
                        task.execute(null, null, null);
                    }

                })
                .setNegativeButton("취소", null).create()
                .show();

        // 모서리를 둥글게 만들기 위해
        ((View)view.getParent()).setPadding(0, 0, 0, 0);
    }
}
