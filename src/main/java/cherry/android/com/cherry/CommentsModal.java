package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.InspectionViewModels.Comment;

import Utils.AppLogger;
import Utils.EmojiExcludeFilter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

/**
 * Shows a dialog of ten preset comment texts above a free-text field. initViews fills the presets
 * (the first two from the arguments, the other eight with fixed text) and the field from the
 * arguments. Tapping a preset copies its text into the field and moves the highlight through
 * toggleSelected. Save sends the trimmed field text, the selected service position and the
 * constant 2 to the interface set by setInterface, but only when the current user's selected store
 * does not require a comment or the text is non-empty. Otherwise the tap does nothing and the
 * dialog stays open.
 */
public class CommentsModal extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle keys read in initViews for the first two presets and the free-text field.
     */
    public static final String DEFAULT_COMMENT = "default_comment";
    public static final String DEFAULT_COMMENT2 = "default_comment2";
    public static final String CUSTOM_COMMENT = "custom_comment";

    /**
     * Keyed by preset view id so a click can be mapped back to its Comment.
     */
    final HashMap<Integer, Comment> allComments = new HashMap<>();
    EditText customComment;
    ServicesModalInterface iComm;

    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView iComm) {
        this.iComm = iComm;
    }

    /**
     * All ten makeComment calls must come before the setText calls below, which look each Comment
     * up by view id.
     */
    private void initViews(View v) {
        makeComment(v, R.id.commentText1);
        makeComment(v, R.id.commentText2);
        makeComment(v, R.id.commentText3);
        makeComment(v, R.id.commentText4);
        makeComment(v, R.id.commentText5);
        makeComment(v, R.id.commentText6);
        makeComment(v, R.id.commentText7);
        makeComment(v, R.id.commentText8);
        makeComment(v, R.id.commentText9);
        makeComment(v, R.id.commentText10);


        customComment = v.findViewById(R.id.customComment);

        // getString returns null for an absent key; the matching view then keeps its layout text.
        String custom = getArguments().getString(CUSTOM_COMMENT);
        String defaultC = getArguments().getString(DEFAULT_COMMENT);
        String defaultC2 = getArguments().getString(DEFAULT_COMMENT2);

        if (custom != null) { customComment.setText(custom); }
        if (defaultC != null) { allComments.get(R.id.commentText1).getTextView().setText(defaultC); }
        if (defaultC2 != null) { allComments.get(R.id.commentText2).getTextView().setText(defaultC2); }

        // Presets 3 to 10 are always overwritten with fixed text, whatever the arguments hold.
        allComments.get(R.id.commentText3).getTextView().setText("Damaged Prior To Service");
        allComments.get(R.id.commentText4).getTextView().setText("Additional Parts Required for Repair/Replacement" );
        allComments.get(R.id.commentText5).getTextView().setText("Missing Prior To Service");
        allComments.get(R.id.commentText6).getTextView().setText("Safety Concern");
        allComments.get(R.id.commentText7).getTextView().setText("Advanced Inspection Recommended");
        allComments.get(R.id.commentText8).getTextView().setText("Declined By Customer");
        allComments.get(R.id.commentText9).getTextView().setText("See Pictures for Details");
        allComments.get(R.id.commentText10).getTextView().setText("Customer's Own Part/Fluid");

        customComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        customComment.setRawInputType(InputType.TYPE_CLASS_TEXT);
        customComment.setFilters(new InputFilter[] {new EmojiExcludeFilter() });
    }

    /**
     * The fragment itself listens on every preset; onClick tells them apart by view id.
     */
    private void makeComment(View v, int id) {
        Comment comment = new Comment();
        comment.setTextView(v.findViewById(id));
        comment.getTextView().setOnClickListener(this);
        allComments.put(id, comment);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AppLogger.INSTANCE.debug("CommentsModal.onCreateDialog");
        super.onCreateDialog(savedInstanceState);

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_comment_modal, null);
        initViews(v);

        // Held in a final local so the Save listener can capture it.
        final int selectedServicePosition = getArguments().getInt("selected_service_position");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(v)
            .setCancelable(true)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Hides the keyboard using the field's window token before the dialog goes
                    // away.
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(customComment.getWindowToken(), 0);
                    dismiss();
                }
            });

        final AlertDialog mAlertDialog = builder.create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving requires a non-empty comment only when the selected store demands one
                        if ((AppController.getCurrentUser().getSelectedStore().isRequireComment() &&
                            !getComment().isEmpty()) ||
                            !AppController.getCurrentUser().getSelectedStore().isRequireComment()) {
                            // Reached when the store does not require a comment, or requires one
                            // and the trimmed text is non-empty; for example "   " trims to "" and
                            // blocks the save when a comment is required.
                            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(customComment.getWindowToken(), 0);
                            // getComment is read again here, giving the same trimmed text that was
                            // checked.
                            iComm.modalSave(getComment(), selectedServicePosition,  2);
                            dismiss();
                        }
                    }
                });

            }
        });

        return mAlertDialog;
    }

    @Override
    public void onClick(View view) {
        // Only the ten presets use this listener, so the id is always a key of allComments.
        toggleSelected(view.getId());
    }

    /**
     * Trimmed, so text of only whitespace counts as empty for the required-comment check.
     */
    private String getComment() { return customComment.getText().toString().trim(); }

    /**
     * Toggles every Comment that reports isPressed, then toggles the tapped one; if the tapped
     * preset already reported pressed, it is toggled twice.
     */
    private void toggleSelected(int id) {
        for (int key : allComments.keySet()) {
            if (allComments.get(key).isPressed()) {
                allComments.get(key).toggleBackgroundColor(getContext());
            }
        }

        // Replaces rather than appends, so any text typed into the field is lost when a preset is
        // tapped.
        customComment.setText(allComments.get(id).getTextView().getText().toString());
        allComments.get(id).toggleBackgroundColor(getContext());

    }
}
