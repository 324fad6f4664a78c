/*
 * Shows the detail page of a banner item from intent extras: a title, issuer, time and an HTML
 * body in a WebView. The book button opens a confirmation dialog with the phone number
 * highlighted. Confirming places a direct call to that number.
 */
package com.prisavel.app.car.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CustomerDialogBuilder;

public class BannerInfoActivity extends HeaderActivity{

	/**
	 * Intent extra keys the launching code fills. BANNER_DETAIL holds HTML and must be present,
	 * since replace is called on it.
	 */
	public static String BANNER_DETAIL = "banner_info";
	public static String BANNER_TIME = "banner_time";
	public static String BANNER_ISSUER = "banner_issuer";
	public static String BANNER_TEL = "banner_tel";
	public static String BANNER_CCNM = "banner_ccnm";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bannerinfo);
		Intent it = getIntent();
		setTitle(it.getStringExtra(BANNER_CCNM));
		if(it != null){
			TextView issuer = (TextView)findViewById(R.id.bi_issuer);
			issuer.setText(it.getStringExtra(BANNER_ISSUER));
			TextView time = (TextView)findViewById(R.id.bi_time);
			time.setText(it.getStringExtra(BANNER_TIME));
			WebView view = (WebView)findViewById(R.id.bi_webview);
			
			// Every img tag gets width='100%' so that images scale to the WebView width instead of
			// overflowing.
			String webData = it.getStringExtra(BANNER_DETAIL).replace("<img", "<img width='100%'");
			// The HTML is loaded with a null base URL, as UTF-8 text/html.
			view.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null);
			
			((Button) findViewById(R.id.bi_book)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 CustomerDialogBuilder b = new CustomerDialogBuilder(BannerInfoActivity.this);
					 //联系电话  
			        final String phone = it.getStringExtra(BANNER_TEL);
			        String str = getString(R.string.confirm_call_format, phone);
			        // The phone number is found inside the formatted message so that only it is
			        // styled. For example, if the message were "Call 123?", start would be 5 and
			        // the span would cover 5 to 8.
			        int start = str.indexOf(phone);
			        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			        // Bold and colour cover the same range. With SPAN_EXCLUSIVE_EXCLUSIVE, text
			        // inserted at either edge is not styled.
			        ssb.setSpan(new BoldTextSpan(), start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)),start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			        
			        b.setMessage(ssb).setRightButton(R.string.cancel, null).setLeftButton(R.string.confirm, new DialogInterface.OnClickListener(){

			        	@Override
						public void onClick(DialogInterface dialog, int which) {
			        		dialog.dismiss();
			        		// ACTION_CALL dials immediately without the dialer UI, which on
			        		// Android requires the CALL_PHONE permission.
			        		Intent intent = new Intent(Intent.ACTION_CALL);
							Uri data = Uri.parse("tel:" + phone);
							intent.setData(data);
							startActivity(intent);
						}
			        	
			        }).show();
				}
			});
		}
	}
}
