/*
 * Builds the message dialogs: a low-points notice that opens the charge screen, a send dialog, and
 * a combined send/report dialog whose tab choice is kept in a static flag. A send goes ahead only
 * when the text is non-empty and AppState.loginStatus is "ok". Only then does sendMessage run its
 * banned-word and length checks and hand the text to a new ChatListManager. Reports skip
 * sendMessage and start a ReportTalkTask or ReportTask, chosen by category. The send dialogs read
 * the prefilled draft and point balance from AppState at the moment they open.
 */
package newapp.picture.test.message.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.data.AppState;
import newapp.picture.test.data.ChatListManager;
import newapp.picture.test.market.task.ReportTask;
import newapp.picture.test.talk.task.ReportTalkTask;
import newapp.picture.test.ui.ChargeActivity;

public class MessagePopup {

    // true while the report tab of the send/report dialog is selected
    private static boolean reportSelected;

    /**
     * The positive button starts ChargeActivity from the given context; the negative button only
     * closes the dialog.
     */
    public static void showChargeFailedDialog(final Context context) {
        final View view = View.inflate(context, R.layout.popup_alert, null);
        final TextView popupTitle = (TextView) view.findViewById(R.id.popup_title);
        popupTitle.setText("쪽지발송 실패!!");
        final TextView popupContent = (TextView) view.findViewById(R.id.popup_content);
        popupContent.setText("포인트가 부족하여\n쪽지를 보내지 못하였습니다.\n포인트를 충전하신 후에 쪽지를 보내주세요~");
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("충전", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, ChargeActivity.class);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("취소", null)
                .create()
                .show();
        ((View) view.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * The message box starts with AppState.draftMessage, which sendMessage stores before its
     * checks, so text from a rejected attempt reappears here. point is passed unchanged to
     * sendMessage and then to ChatListManager.setMessage.
     */
    public static void showSendDialog(final Context context, String other, final String point, final String userId, final String userName, final String categoryId) {
        final View view = View.inflate(context, R.layout.popup_send, null);
        final TextView otherTv = (TextView) view.findViewById(R.id.other);
        final EditText messageTv = (EditText) view.findViewById(R.id.message);
        TextView pointTv = (TextView) view.findViewById(R.id.point);
        otherTv.setText(other);
        messageTv.setText(AppState.draftMessage);
        // The cost and balance are read once when the dialog opens and are not refreshed while it
        // stays open.
        pointTv.setText("*건당 " + AppConfig.pointCost + "P 차감됩니다. 현재포인트:" + AppState.point + "P\n * 부적합 내용 전송시 이용제한 됩니다.");

        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("전송", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button set on AlertDialog.Builder closes the dialog after this
                        // listener returns, so an empty message closes it with only a toast.
                        String message = messageTv.getText().toString().trim();
                        if (message.isEmpty()) {
                            Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Any status other than "ok", "noe" or "nok" closes the dialog with no
                        // message and no send.
                        if (AppState.loginStatus.equals("ok")) {
                            sendMessage(context, message, userId, userName, categoryId, point);
                        } else if (AppState.loginStatus.equals("noe")) {
                            Toast.makeText(context, "일시적으로 이용이 제한되었습니다.(" + AppState.limitUntil + "까지)", Toast.LENGTH_SHORT).show();
                        } else if (AppState.loginStatus.equals("nok")) {
                            Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("취소", null)
                .create()
                .show();
        ((View) view.getParent()).setPadding(0, 0, 0, 0);

    }

    /**
     * category picks the report task ("Talk" or "Market") and is also passed as sendMessage's last
     * argument when the send tab is active. categoryId is sent whole, but is split when reporting.
     */
    public static void showSendWithReportDialog(final Context context, String other, final String category, final String userId, final String userName, final String categoryId, final String reportContentType) {
        final View view = View.inflate(context, R.layout.popup_send_with_report, null);
        final TextView categorySendTv = (TextView) view.findViewById(R.id.category_send_tv);
        final TextView categoryReportTv = (TextView) view.findViewById(R.id.category_report_tv);

        final TextView otherTv = (TextView) view.findViewById(R.id.other);
        final EditText messageTv = (EditText) view.findViewById(R.id.message);
        final TextView pointTv = (TextView) view.findViewById(R.id.point);


        // The flag is static and so shared by every dialog; it is reset here so each new dialog
        // opens on the send tab.
        reportSelected = false;
        otherTv.setText(other);
        messageTv.setText(AppState.draftMessage);
        pointTv.setText("*건당 " + AppConfig.pointCost + "P 차감됩니다. 현재포인트:" + AppState.point + "P\n*부적합 내용 전송시 이용제한 됩니다.");


        // Acts only when switching from the report tab. It restores the highlight, the draft text
        // and the cost line, so any report text typed is replaced by AppState.draftMessage.
        categorySendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSelected) {
                    reportSelected = false;
                    categorySendTv.setBackgroundResource(R.color.hotpink);
                    categoryReportTv.setBackgroundResource(R.color.graypink);
                    messageTv.setText(AppState.draftMessage);
                    pointTv.setText("*건당 " + AppConfig.pointCost + "P 차감됩니다. 현재포인트:" + AppState.point + "P\n*부적합 내용 전송시 이용제한 됩니다.");
                }
            }
        });
        // Acts only when switching to the report tab. It clears the box and shows the report
        // prompt, so tapping the tab that is already selected keeps what was typed.
        categoryReportTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!reportSelected) {
                    reportSelected = true;
                    categorySendTv.setBackgroundResource(R.color.graypink);
                    categoryReportTv.setBackgroundResource(R.color.hotpink);
                    messageTv.setText("");
                    pointTv.setText("*신고내용을 적어주십시오.\n");
                }
            }
        });


        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("전송", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = messageTv.getText().toString().trim();
                        if (message.isEmpty()) {
                            Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // This check comes before the tab branch, so a report also needs status
                        // "ok".
                        if (!AppState.loginStatus.equals("ok")) {
                            if (AppState.loginStatus.equals("noe")) {
                                Toast.makeText(context, "일시적으로 이용이 제한되었습니다.(" + AppState.limitUntil + "까지)", Toast.LENGTH_SHORT).show();
                            } else if (AppState.loginStatus.equals("nok")) {
                                Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // The tab is read when the button is pressed, not when the dialog opened.
                        if(!reportSelected){
                            sendMessage(context, message, userId, userName, categoryId, category);
                        }else {
                            // the reported id is the part before the first "///"
                            String Id = categoryId.split("///")[0];
                            // Example: categoryId "123///abc" gives Id "123", and a value with no
                            // "///" is used whole. A category other than "Talk" or "Market" starts
                            // no report.
                            if (category.equals("Talk")) {
                                new ReportTalkTask(context, Id, reportContentType, message, null).execute(null, null, null);
                            } else if (category.equals("Market")) {
                                new ReportTask(context, Id, reportContentType, message, null).execute(null, null, null);
                            }
                        }

                    }
                })
                .setNegativeButton("취소", null)
                .create()
                .show();
        ((View) view.getParent()).setPadding(0, 0, 0, 0);

    }

    /**
     * The trimmed text is saved as the draft before validation, so a rejected message comes back
     * in the next dialog. The banned-word check runs only when a pattern is loaded, and find()
     * rejects a match anywhere in the text. After that, 501 or more characters are rejected and
     * exactly 500 passes.
     */
    private static void sendMessage(final Context context, String content, String targetUserId, String targetUserName, String categoryId, String point) {
        content = content.trim();
        AppState.draftMessage = content;
        if (AppState.bannedWordPattern != null && AppState.bannedWordPattern.matcher(content).find()) {
            Toast.makeText(context, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.length() > 500) {
            Toast.makeText(context, "쪽지는 500자 이내로 쓸 수 있습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A new manager is built for each send, using the logged-in user's id from UserSession as
        // the sender.
        ChatListManager chatListManager = new ChatListManager(context, UserSession.getInstance(context).getUserId());
        chatListManager.setUserName(targetUserName);
        chatListManager.setCategoryId(categoryId);
        chatListManager.setMessage(point, content);
        chatListManager.send();
    }
}
