/*
 * Asks the user to accept the user agreement and privacy policy before the app goes on. Two texts
 * carry clickable spans that open WebViewActivity with the matching page URL and title. Agree or
 * refuse stores the choice in SessionUtils and finishes with result 201 or 202, which
 * SplashActivity reads under its request code 200. Back presses only show a toast, so the screen
 * closes only through one of the two buttons.
 */
package com.zalbetro.pangchai.ui.activity;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetro.pangchai.R;
import com.zalbetro.pangchai.base.BaseActivity;
import com.zalbetro.pangchai.util.IntentUtils;
import com.zalbetro.pangchai.util.SessionUtils;
import com.zalbetro.pangchai.util.StatusBarCompat;
import com.zalbetro.pangchai.util.ToastUtils;

public class PrivacyPolicyActivity extends BaseActivity  implements View.OnClickListener{

    private TextView tip1,tip4;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_yinsi_tip;
    }

    @Override
    protected void initView() {
        tip1 = findViewById(R.id.tip_1);
        tip4 = findViewById(R.id.tip_4);
        RelativeLayout info_parl = findViewById(R.id.top_layout);
        // The cast holds only while top_layout sits in a RelativeLayout; a top margin equal to the
        // status bar height keeps it below the bar.
        RelativeLayout.LayoutParams parl = (RelativeLayout.LayoutParams) info_parl.getLayoutParams();
        parl.setMargins(0, StatusBarCompat.getStatusBarHeight(this), 0, 0);
        info_parl.setLayoutParams(parl);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.agree).setOnClickListener(this);
        findViewById(R.id.refuse).setOnClickListener(this);
    }



    @Override
    protected void initData() {
        // Span offsets below count characters in this text: 《用户协议》 spans 9 to 15 and 《隐私政策》 spans
        // 16 to 22, each six characters including the brackets, so any change to the wording must
        // move them.
        String content1 ="我们根据法律制定了《用户协议》和《隐私政策》，" +
                "请您在点击同意之前仔细阅读并充分理解相关条款。";
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content1);
        spannableString.setSpan(new TextAgreementClick(), 9, 9+6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置点击
        // The flag only decides whether text inserted at a span edge joins the span; nothing is
        // inserted here, so in effect it matches the other spans.
        spannableString.setSpan(new TextPrivacyClick(), 16, 16+6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the ClickableSpans are drawn but receive no taps.
        tip1.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        tip1.setText(spannableString);

        String content2 ="我们将通过《隐私政策》向您说明：";
        SpannableStringBuilder spannableStringPrivacy = new SpannableStringBuilder(content2);
        // 《隐私政策》 starts after the five characters 我们将通过, so it spans 5 to 11.
        spannableStringPrivacy.setSpan(new TextPrivacyClick(), 5, 5+6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置点击

        tip4.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        tip4.setText(spannableStringPrivacy);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.agree:
                SessionUtils.getInstance().setPrivacyPolicy(true);
                // 201 means agreed and 202 refused; SplashActivity reruns its start-up on 201 and
                // finishes on 202.
                setResult(201);
                finish();
                break;
            case R.id.refuse:
                SessionUtils.getInstance().setPrivacyPolicy(false);
                setResult(202);
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Orange, non-underlined link that opens the user agreement page.
     */
    private class TextAgreementClick extends ClickableSpan {
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setColor(Color.rgb(255, 165, 0));
            textPaint.setUnderlineText(false);
        }

        public void onClick(View widget) {
            IntentUtils.startAty(PrivacyPolicyActivity.this,WebViewActivity.class,"xieyiUrl","https://m.shop.example/#/appUserAgreement","title","用户协议");
        }
    }

    /**
     * Same look, but opens the privacy policy page; both texts use it.
     */
    private class TextPrivacyClick extends ClickableSpan {
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setColor( Color.rgb(255, 165, 0));
            textPaint.setUnderlineText(false);
        }

        public void onClick(View widget) {
            IntentUtils.startAty(PrivacyPolicyActivity.this,WebViewActivity.class,"xieyiUrl","https://m.shop.example/#/appPrivacyAgreement","title","隐私政策");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back cannot close the screen without a choice.
        ToastUtils.custom("请选择是否同意协议");
    }
}
