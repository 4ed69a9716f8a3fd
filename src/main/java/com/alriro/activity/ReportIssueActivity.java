package com.alriro.activity;

import android.support.v4.util.ArrayMap;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Offer;

import java.util.LinkedList;

import unnamed.Comment;
import unnamed.CommentListener;
import unnamed.CommentRepository;
import unnamed.MessageUtils;
import unnamed.OfferCellBinder;


/**
 * Lets the user report a problem with one offer, choosing a preset reason or, for "other", typing
 * a comment. The success message is shown once the server has taken the report (a listener
 * callback other than onCommentFailed); a failed post keeps the form so it can be sent again.
 */
public class ReportIssueActivity extends AppCompatActivity implements CommentListener {

  private RadioGroup reasonGroup;
  private EditText   commentEditText;
  private Button     sendButton;
  private Offer      offer;
  private OfferCellBinder offerCellBinder = new OfferCellBinder();
  /**
   * Set once a report is posted and saved with the instance state. This keeps the success message,
   * not a fresh form, after rotation or recreation.
   */
  private boolean reportSent = false;
  private TextView successText;
  private Button signInButton;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_issue);
    Toolbar toolbar = (Toolbar) findViewById(R.id.report_issue_activity_toolbar);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.show();
      actionBar.setDisplayShowTitleEnabled(true);
    }

    // Find the args.
    Bundle args;
    // A recreated activity reads from its saved state, which onSaveInstanceState writes under the
    // same keys as the launch extras.
    if (savedInstanceState == null) {
      args = getIntent().getExtras();
    } else {
      args = savedInstanceState;
    }
    // Without the nested offer bundle there is nothing to report on. reportError closes the
    // screen, and the return stops any view binding that would use the null offer.
    if (args == null) {
      reportError("onCreate");
      return;
    }
    if (!args.containsKey("content_item_bundle")) {
      reportError("onCreate");
      return;
    }

    Bundle        offerbundle = args.getBundle("content_item_bundle");
    //We want the content item we want to report an issue for ...
    if (offerbundle == null) {
      reportError("onCreate");
      return;
    }

    offer = offerbundle.getParcelable("content_item");

    // The key is spelled "sucess state" and must match onSaveInstanceState exactly, or the sent
    // flag is lost on recreation.
    if(args.containsKey("sucess state"))
      reportSent = args.getBoolean("sucess state");


    //bind the data to the view from the offer cell..
    ImageView tagImage = (ImageView)findViewById(R.id.offer_cell_tag);
    TextView tagText = (TextView)findViewById(R.id.offer_cell_tag_text);
    ImageView value_statement_icon = (ImageView)findViewById(R.id.offer_cell_primary_attractor);
    TextView value_statement_text_pre = (TextView)findViewById(R.id.offer_cell_primary_attractor_value_statement_pre);
    TextView value_statement_discount = (TextView)findViewById(R.id.offer_cell_primary_attractor_value_statement_discount);
    TextView value_statement_text_post = (TextView)findViewById(R.id.offer_cell_primary_attractor_value_statement_post);
    ImageView flagImage = (ImageView)findViewById(R.id.offer_cell_flag);
    ImageView flagIcon = (ImageView)findViewById(R.id.offer_cell_flag_icon);
    TextView flagText = (TextView)findViewById(R.id.offer_cell_flag_text);
    ImageView badge =(ImageView)findViewById(R.id.offer_cell_badge);
    TextView key_attribute = (TextView)findViewById(R.id.offer_cell_key_attribute);
    TextView title = (TextView)findViewById(R.id.offer_cell_title);
    TextView callout = (TextView)findViewById(R.id.offer_cell_callout);
    TextView secondary_callout = (TextView)findViewById(R.id.offer_cell_secondary_callout);
    TextView snippet = (TextView)findViewById(R.id.offer_cell_snippet);
    // Views of the report form.
    reasonGroup = (RadioGroup)findViewById(R.id.report_issue_radio_button_group);
    commentEditText = (EditText)findViewById(R.id.report_issue_edit_text);
    sendButton = (Button)findViewById(R.id.report_issue_send_button);
    successText = (TextView)findViewById(R.id.report_issue_activity_feedback_successful_text);
    signInButton = (Button)findViewById(R.id.report_issue_sign_in_button);
    offerCellBinder.setTagViews(tagImage, tagText);
    offerCellBinder.setDetailViews(value_statement_icon,value_statement_text_pre,value_statement_discount,value_statement_text_post);
    offerCellBinder.setFlagViews(flagImage, flagText, flagIcon);
    offerCellBinder.setTextViews(key_attribute, title, callout, secondary_callout, snippet);
    // The binder needs the offer before the click listener and the badge check below. This line
    // assumes the parcelable was present; a bundle without "content_item" leaves offer null.
    offerCellBinder.offer = this.offer;
    offerCellBinder.bind(this);
    // The editor's-choice badge shows only for editor's choice offers that are not promoted
    // non-specials.
    badge.setVisibility(this.offer.isEditorsChoiceFlag() && !this.offer.isPromotedNonSpecial() ? View.VISIBLE : View.GONE);

    // Only the "other" reason needs free text, so the comment box is shown for it and hidden for
    // the preset reasons.
    reasonGroup.setOnCheckedChangeListener((new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
          case R.id.report_issue_activity_other_rb:
            commentEditText.setVisibility(View.VISIBLE);
            break;
          case R.id.report_issue_activity_out_of_stock_rb:
          case R.id.report_issue_activity_poor_customer_service_rb:
          case R.id.report_issue_activity_price_incorrect_rb:
            commentEditText.setVisibility(View.GONE);
            break;
          default:
            break;
        }
      }
    }));

    sendButton.setOnClickListener(new SendFeedbackListener());
    // Setup the login button to go to the Login Activity
    signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(view.getContext(),LoginActivity.class);
        view.getContext().startActivity(intent);
      }
    });

    // Chooses between the form, the success message and the sign-in prompt from the current login
    // state.
    refreshViewState();
  }

  /**
   * Shows a toast, logs the failing method to the tracker and leaves the screen. The tracked
   * message always says the offer was missing, whichever check failed.
   */
  private void reportError(String from) {
    Toast.makeText(this, "Experienced an Error - Sorry about that", Toast.LENGTH_LONG)
         .show();

    ArrayMap<String, String> parameters = new ArrayMap<>();
    parameters.put("method", from);
    AlriRoApplication.getInstance().getAnalytics()
                       .logError("Error in ReportIssueActivity => Unable to find offer in bundle", parameters);
    onBackPressed();
  }

  // any time we get a resume, reset the screen. This way if the user logs in, etc. We represent this change.
  @Override
  public void onResume() {
    super.onResume();
    // Runs again on every resume, so returning from LoginActivity after signing in swaps the
    // sign-in prompt for the form.
    refreshViewState();
  }
/*
Save out the instance state of the offer were currently running and whether or not we've already sent a report.
 */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Writes the offer under the same nested keys onCreate expects. If the offer is null the key
    // is left out, and the next onCreate exits through reportError.
    if(this.offer != null) {
      Bundle content_item_bundle = new Bundle();
      content_item_bundle.putParcelable("content_item", this.offer);
      outState.putBundle("content_item_bundle", content_item_bundle);
    }
    outState.putBoolean("sucess state",this.reportSent);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showReportForm(){
    reasonGroup.setVisibility(View.VISIBLE);
    sendButton.setVisibility(View.VISIBLE);
    // Keeps the comment box consistent with the current selection when the form is shown again,
    // such as after signing in.
    if(reasonGroup.getCheckedRadioButtonId() == R.id.report_issue_activity_other_rb){
      commentEditText.setVisibility(View.VISIBLE);
    } else {
      commentEditText.setVisibility(View.GONE);
    }
    successText.setVisibility(View.GONE);
    signInButton.setVisibility(View.GONE);

  }

  private void showSuccessMessage(){
    reasonGroup.setVisibility(View.GONE);
    sendButton.setVisibility(View.GONE);
    commentEditText.setVisibility(View.GONE);
    successText.setVisibility(View.VISIBLE);
    signInButton.setVisibility(View.GONE);
  }

  private void showSignInPrompt(){
    reasonGroup.setVisibility(View.GONE);
    sendButton.setVisibility(View.GONE);
    commentEditText.setVisibility(View.GONE);
    successText.setVisibility(View.GONE);
    signInButton.setVisibility(View.VISIBLE);
  }


  /**
   * A signed-out user always sees only the sign-in button, even after a report was sent. A sent
   * report wins over the form only while signed in.
   */
  private void refreshViewState() {
    if (AlriRoApplication.getInstance().getUserManager()
        .isLoggedIn()) {
      if (reportSent) {
        showSuccessMessage();
      } else{
        showReportForm();
      }
    } else {
      showSignInPrompt();
    }
  }

  // Sends the selected report reason as a comment on the offer.
  final class SendFeedbackListener implements View.OnClickListener {
    // get the comment from the correct radio button.
    /*
    case 1 - From report_issue_activity_other_rb, user provided comments, not empty
    case 2 - From report_issue_activity_out_of_stock_rb, predefined comment
    case 3 - From report_issue_activity_poor_customer_service_rb, predefined comment
    case 4 - From report_issue_activity_price_incorrect_rb, predefined comment
     */
    @Override
    public void onClick(View v) {
      String commentstring = "";
      // With no reason checked nothing is posted, and among the reasons only the "other"
      // case rejects empty text.
      switch(reasonGroup.getCheckedRadioButtonId()){
        case R.id.report_issue_activity_other_rb:
          commentstring = commentEditText.getText().toString();
          if(commentstring.isEmpty()){
            //give user an error saying comments can not be empty.
            MessageUtils.showToastText(v.getContext(),"Comments can not be empty..or is it cannot?!?", true, Toast.LENGTH_SHORT);
            // if we have an empty one, return
            return;
          }
          break;
        case R.id.report_issue_activity_out_of_stock_rb:
          commentstring = v.getResources().getString(R.string.report_issue_out_of_stock_radio_button);
          break;
        case R.id.report_issue_activity_poor_customer_service_rb:
          commentstring = v.getResources().getString(R.string.report_issue_poor_customer_service_radio_button);
          break;
        case R.id.report_issue_activity_price_incorrect_rb:
          commentstring = v.getResources().getString(R.string.report_issue_price_incorrect_radio_button);
          break;
        default:
          return;
      }

      // The UI switches to success when the server answers, in the listener callbacks below.
      CommentRepository.postComment(offer,commentstring,true,ReportIssueActivity.this);
    }
  }


  @Override
  public void onCommentAdded(Comment comment) {
    showSuccessMessage();
    reportSent = true;
  }

  @Override
  public void onCommentWarning(Comment comment, int messageId) {
    // The server answers a report with a warning that it was received.
    showSuccessMessage();
    reportSent = true;
  }

  @Override
  public void onCommentsLoaded(LinkedList<Comment> comments) {
    showSuccessMessage();
    reportSent = true;
  }

  @Override
  public void onCommentFailed(Comment comment) {
    MessageUtils.showToast(this, R.string.comments_post_network_error, false, Toast.LENGTH_SHORT);
  }
}
