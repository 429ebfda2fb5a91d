/*
 * Runs a paid-unlock flow as a dimmed full-screen overlay added to a shared root view. The
 * constructor downloads a product.ini configuration; ConfigDownloadListener parses it into price,
 * name, description, remark, Xiaomi pay code and purchase keys, then goPurchase offers buy,
 * restore or cancel. Buy and restore lead either to an in-view login/register form that talks to a
 * signed HTTP API (func codes 1, 3, 5, 6, 14) or to Xiaomi SDK login and payment. Server checks
 * run as a chain of async callbacks: new-key record, then stored Alipay order number, then that
 * order's state, ending in a local unlock, an Alipay order, or closing. Every exit removes the
 * overlay from mRootView and sets mThisView to null, which later steps treat as "already closed".
 */
package alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.GlobalData;
import com.XHZ;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import home.HomeLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import network.CzAsyncHttpGet;
import network.CzAsyncHttpListener;
import network.CzHttpNetworkUtils;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class CzPurchaseView extends RelativeLayout
{
	
	// Static, so every instance shares it and each new overlay overwrites it; the unlock paths
	// cast it to HomeLayout, so the root passed in must be one.
	public static ViewGroup mRootView = null; 
	// Spinner shown while product.ini downloads; the download callback removes it and sets this to
	// null so it is removed only once.
	ProgressBar mPb = null;
	
	// Whole price from the config's price line; 0 (line missing) makes the config callback close
	// the overlay instead of offering a purchase.
	int mPrice = 0;
	
	String mProName = null;
	String mProDesc = null;
	
	// Optional extra text appended to the purchase prompt; left null when the config has no remark
	// line.
	String mRemark = null;
	// When null, the Xiaomi path shows a toast and closes through miLoginHandler instead of
	// paying.
	String mMiPayCode = null;
	
	// Points to this overlay while it is attached; set to null whenever it is removed from
	// mRootView, and the null checks guard against removing twice.
	ViewGroup mThisView = null;
	
	// Session token from the login or register response; every func=5, 6 and 14 call sends it and
	// includes it in the signature.
	String mSession = null;
	// ANDROID_ID of the device, sent as mac on login and registration and included in their
	// signatures.
	String mDeviceId = null;
	
	// Instance initializers run in declaration order, so each ID below takes the next value:
	// LOGIN_LAYOUT_ID is 10, LOGIN_ERR_HINT 16, REG_LAYOUT_ID 17 and REG_ERR_HINT 23.
	int ID_BEGIN = 10;
	
	int LOGIN_LAYOUT_ID = ID_BEGIN++;
	int LOGIN_BTN_LOGIN_ID = ID_BEGIN++;
	int LOGIN_BTN_REG_ID = ID_BEGIN++;
	int LOGIN_BTN_CANCEL = ID_BEGIN++;
	int LOGIN_EDIT_ACCOUNT_ID = ID_BEGIN++;
	int LOGIN_EDIT_PSW_ID = ID_BEGIN++;
	int LOGIN_ERR_HINT = ID_BEGIN++;
	
	int REG_LAYOUT_ID = ID_BEGIN++;
	int REG_EDIT_ACCOUNT_ID = ID_BEGIN++;
	int REG_EDIT_PSW_ID = ID_BEGIN++;
	int REG_EDIT_PSW_2_ID = ID_BEGIN++;
	int REG_BTN_SURE = ID_BEGIN++;
	int REG_BTN_CANCEL = ID_BEGIN++;
	int REG_ERR_HINT = ID_BEGIN++;
	
	 // Copied once at construction; every pixel size in the form layouts is a design size times
	 // these factors.
	 public float DEV_SCALE_W = XHZ.DEV_SCALE_W;
	 public float DEV_SCALE_H = XHZ.DEV_SCALE_H;
	 
     public String DOWNLOAD_SERVER_ROOT = XHZ.DOWNLOAD_SERVER_ROOT;   
     
     // Keys from the oldbuykey config line, one per field after the first; checkOldPurchaseRecord
     // walks them by index.
     String[] mOldBoughtAppKey = null;
     // Server-side record name for the full purchase: read with func=5, written with func=6, and
     // suffixed with -outtradeno for the stored order number.
     String mNewBoughtAppKey = null;
         
     // Static flag set when Xiaomi login starts and cleared by both Xiaomi handlers once the
     // overlay closes.
     public static boolean mMiPayProcessing = false;
     // Reset to false before each Xiaomi login or payment; the SDK listeners set it and ignore any
     // callback that arrives after the first.
     boolean mMiHandleFinish;
     // Set to the literal "purchase" or "restore" by the first dialog; later branches compare it
     // with those same literals to pick messages and what to do when nothing is found.
     String mHandleAccountEvent = null;
     Context mContext = null;
     
     MiBuyInfo miBuyInfo;
     // Xiaomi account uid as text, stored on a successful login and attached to the order as CP
     // user info.
     String mMiUserInfo;
     
     // If there is no connection the constructor shows a toast and returns before adding itself to
     // rootview, so nothing appears and no download starts.
     public CzPurchaseView(Context context,ViewGroup rootview) 
	 {
		super(context);
		this.setClickable(true);
		mRootView = rootview;
		mThisView = this;
		mContext = context;
	
		
		// Read before the network check so it is set for any later login or registration.
		mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		System.out.println("device id = " + mDeviceId);
		
		int type = CzHttpNetworkUtils.checkNetworkInfo(context);
		if(type == CzHttpNetworkUtils.TYPE_NO_CONNECT)
		{
			XHZ.showAToast(context, "请链接WIFI网络",false);
			return;
		}
		
		// The download starts before the view is attached, but its callback runs later on the UI
		// thread, by which time the code below has attached the overlay and the spinner.
		readConfigIni();

		
		 RelativeLayout.LayoutParams rl = null;
		 // Sized to a 1024x768 design canvas scaled to the device; for example, a scale of 0.75 by
		 // 1.0 gives 768x768 pixels.
		 rl = new RelativeLayout.LayoutParams((int)(1024*DEV_SCALE_W),(int)(768*DEV_SCALE_H));
		 setLayoutParams(rl);

		 // Clickable with a dimmed background so taps do not reach the views underneath while the
		 // flow runs.
		 setClickable(true);
		 rootview.addView(this);
		 setBackgroundColor(Color.argb(170, 0, 0, 0));
		 
		 mPb = new ProgressBar(context);
		 RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		 rl1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		 rl1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		 
		 mPb.setLayoutParams(rl1);
		 addView(mPb);

	}
	
    void readConfigIni()
    {
    	 // The configuration file sits under the download root and is fetched asynchronously;
    	 // ConfigDownloadListener handles the result.
    	 String url = DOWNLOAD_SERVER_ROOT + "product.ini";
   		 CzAsyncHttpGet configDownload = new CzAsyncHttpGet(new ConfigDownloadListener(),url);
   		 configDownload.execute();
    }
    
    // Turns the downloaded product.ini text into the purchase fields and either opens the purchase
    // dialog or closes the overlay.
    class ConfigDownloadListener implements CzAsyncHttpListener
    {
		@Override
		public void onComplete(String str)
		{
			// The spinner is removed first on every outcome, since the overlay either closes or
			// shows a dialog next.
			if(mPb != null)
			{
				removeView(mPb);
				mPb = null;
			}
			// A null body means the download failed: the overlay is closed and the user is asked
			// to check the network.
			if (str == null)
			{
				if(mThisView != null)
				{
					mRootView.removeView(mThisView);
					mThisView = null;
				}
				XHZ.showAToast(mContext, "请检查网络", false);
			}
			else
			{
				// With reduceEqual set, each kept line is the text after its first '=', so
				// "x=price|30" becomes "price|30".
				String[] txtcontent = readLongText(str,true);
				if(txtcontent == null)
				{
					if(mThisView != null)
					{
						mRootView.removeView(mThisView);
						mThisView = null;
					}
				}
				else
				{
					int i = 0;
					
					if(txtcontent != null)
					{
						// Each field takes the first line that contains its key anywhere and uses
						// the text after the first '|'; for "price|30", split gives ["price","30"]
						// and field [1] is "30". A matching line with no '|' throws
						// ArrayIndexOutOfBoundsException.
						for(i = 0;i < txtcontent.length;i++)
						{
							if(txtcontent[i].contains("productname"))
							{
								String strblocks[] = txtcontent[i].split("\\|");
								mProName = strblocks[1];
								System.out.println("商品名:" + mProName);
								break;
							}
						}
					}
					
					if(txtcontent != null)
					{
						for(i = 0;i < txtcontent.length;i++)
						{
							if(txtcontent[i].contains("description"))
							{
								String strblocks[] = txtcontent[i].split("\\|");
								mProDesc = strblocks[1];
								System.out.println("商品描述为:" + mProDesc);
								break;
							}
						}
					}
					
					if(txtcontent != null)
					{
						for(i = 0;i < txtcontent.length;i++)
						{
							if(txtcontent[i].contains("price"))
							{
								String strblocks[] = txtcontent[i].split("\\|");
								// Integer.valueOf throws NumberFormatException if the text after
								// '|' is not a plain integer.
								mPrice = Integer.valueOf(strblocks[1]);
								System.out.println("获取价格为:" + mPrice);
								break;
							}
						}
					}
					
					if(txtcontent != null)
					{
						for(i = 0;i < txtcontent.length;i++)
						{
							if(txtcontent[i].contains("remark"))
							{
								String strblocks[] = txtcontent[i].split("\\|");
								mRemark = strblocks[1];
								System.out.println("商品备注:" + mRemark);
								break;
							}
						}
					}
					
					
					if(txtcontent != null)
					{
						for(i = 0;i < txtcontent.length;i++)
						{
							if(txtcontent[i].contains("mipaycode"))
							{
								String strblocks[] = txtcontent[i].split("\\|");
								mMiPayCode = strblocks[1];
								System.out.println("小米购买代码为:" + mMiPayCode);
								break;
							}
						}
					}
					
					if(txtcontent != null)
					{
						for(i = 0;i < txtcontent.length;i++)
						{
							// Unlike the other keys, every field after the first is kept:
							// "oldbuykey|a|b|c" gives mOldBoughtAppKey ["a","b","c"].
							if(txtcontent[i].contains("oldbuykey"))
							{
								String strblocks[] = txtcontent[i].split("\\|");
								
								mOldBoughtAppKey = new String[strblocks.length - 1];
								for(int k = 1;k < strblocks.length;k++)
								{
									mOldBoughtAppKey[k-1] = strblocks[k];
									System.out.println("历史购买记录关键字(" + k + "):" + mOldBoughtAppKey[k-1]);
								}
								break;
							}
						}
					}
					
					if(txtcontent != null)
					{
						for(i = 0;i < txtcontent.length;i++)
						{
							if(txtcontent[i].contains("newbuykey"))
							{
								String strblocks[] = txtcontent[i].split("\\|");
								mNewBoughtAppKey = strblocks[1];
								System.out.println("新全购历史记录关键字:" + mNewBoughtAppKey);
								break;
							}
						}
					}
					
					// Price 0 means no usable price line was found, so no purchase can be offered
					// and the overlay closes.
					if(mPrice == 0)
					{
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}
					}
					else
					{
						goPurchase();
					}
				}
			}
		}
    }
	
	// Splits text into lines and drops any line that is empty or contains '#' anywhere, including
	// text after a value. With reduceEqual, everything up to and including the first '=' is
	// removed. Kept lines are joined with newlines and split again, so if no line is kept the
	// result is a one-element array holding an empty string, not an empty array.
	public static String[] readLongText(String str,boolean reduceEqual)
	{
		 	 InputStream is = null;
			 String[] textcontent = null;
			 int len = 0;
		    	//逐行读取文本到数组中，跳过注释行和空行
				is = new ByteArrayInputStream(str.getBytes()); 
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			    StringBuffer strbuf = new StringBuffer();
			    try 
				{
					String strline;
					while( (strline=reader.readLine())!=null ) 
					{	
						// A line with only "\r" is dropped, but a "\r" at the end of a longer line
						// is kept, because readLine removes it only as part of a line terminator.
						if(strline.contains("#") || strline.equals("\n") || strline.equals("\r") || strline.equals("")) continue;
						
						if(reduceEqual && strline.contains("="))
						{
							int sindex = strline.indexOf("=");
							strline = strline.substring(sindex+1);
						}
						
						strbuf.append(strline+"\n");
						len += 1;
					}
					// The line count only sizes this array, which the next split immediately
					// replaces.
					textcontent = new String[len];
				    
				    textcontent = strbuf.toString().split("\n");
					
					
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					try 
					{
						// Closes in the finally block whether or not reading failed; an
						// IOException here is only printed.
						reader.close();
						is.close();
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				// Returns null only if an IOException happened before the split assigned the
				// array.
				return textcontent;
	}
	
	// First user choice. Buy goes straight to the platform login form; restore first asks which
	// account type to use. Cancel removes the overlay. setCancelable(false) means one of the three
	// buttons must be pressed.
	void goPurchase()
	{	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("购买课程");
		if(mRemark != null)
		{
			// The price is shown as whole yuan followed by ".00": mPrice 30 is shown as ￥30.00.
			builder.setMessage("您想要花￥" + mPrice +".00元 购买《" + mProName + "》吗？\n(如您已购买过本课程，请选择恢复购买)\n\n" + mRemark);
		}
		else
		{
			builder.setMessage("您想要花￥" + mPrice +".00元 购买《" + mProName + "》吗？\n(如您已购买过本课程，请选择恢复购买)");
		}
		builder.setPositiveButton("购买", 
	       		new DialogInterface.OnClickListener() 
	        	{ // 显示确认按钮
	            	@Override
					public void onClick(DialogInterface dialog, int which) 
	            	{
	            		// Must be set before the login form appears, because the later not-found
	            		// branches compare this value to decide between buying and closing.
	            		mHandleAccountEvent = "purchase";
	            		goLoginLanbedorAccount();
	                    dialog.dismiss();
	                }
				}
	    	);
		builder.setNeutralButton("恢复购买", 
	       		new DialogInterface.OnClickListener() 
	        	{ // 显示确认按钮
	            	@Override
					public void onClick(DialogInterface dialog, int which) 
	            	{
	            		mHandleAccountEvent = "restore";
	            		goSelectAccount();
	                    dialog.dismiss();
	                }
				}
	    	);
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener()
				{ // 显示取消按钮
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();//关闭对话框
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}
					}
				});
		builder.show();
	}
	
	// Lets a restoring user choose the Xiaomi account or the platform account; the message depends
	// on mHandleAccountEvent, and a value other than the two literals leaves the dialog without a
	// message.
	void goSelectAccount()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("选择账号登录");
		if(mHandleAccountEvent.equals("purchase"))
		{
			builder.setMessage("选择将保存您购买课程的账号，若重装应用可登录该账号恢复购买课程");
		}
		else if(mHandleAccountEvent.equals("restore"))
		{
			builder.setMessage("选择您购买课程时的账号，登录即可恢复");
		}
		builder.setPositiveButton("小米账号", 
	       		new DialogInterface.OnClickListener() 
	        	{ // 显示确认按钮
	            	@Override
					public void onClick(DialogInterface dialog, int which) 
	            	{
	            		 // Both flags are set before miLogin so the login callback is handled once
	            		 // and the static flag shows a Xiaomi flow is open.
	            		 mMiPayProcessing = true;
	            		 mMiHandleFinish = false;
		            	 // The view's context is cast to Activity, which the Xiaomi login call
		            	 // takes; the overlay must be created from an Activity context.
		            	 MiCommplatform.getInstance().miLogin((Activity)getContext(), new MiLoginListener());
	                }
				}
	    	);
		builder.setNeutralButton("平台账号", 
	       		new DialogInterface.OnClickListener() 
	        	{ // 显示确认按钮
	            	@Override
					public void onClick(DialogInterface dialog, int which) 
	            	{
	            		goLoginLanbedorAccount();
	                    dialog.dismiss();
	                }
				}
	    	);
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener()
				{ // 显示取消按钮
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();//关闭对话框
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}
					}
				});
		builder.show();
	}
	
	 // One listener class serves every button in both forms, dispatching on the view ID assigned
	 // when the forms were built.
	 class OnLanbedorBtnClick implements View.OnClickListener 
	 {
		  @Override
		  public void onClick(View v)
		  {
				if (v.getId() == LOGIN_BTN_CANCEL)
				{
					if(mThisView != null)
					{
						mRootView.removeView(mThisView);
						mThisView = null;
					}
				}
				else if (v.getId() == LOGIN_BTN_REG_ID)
				{
					// The login layout is removed before the register layout is added, because
					// both are centred children of this view and would overlap.
					mThisView.removeView(findViewById(LOGIN_LAYOUT_ID));
					
					goRegisterLanbedorAccount();
				}
				else if (v.getId() == LOGIN_BTN_LOGIN_ID)
				{
					// The form is disabled only after validation passes, so a rejected entry
					// leaves the fields editable; the login callback re-enables them on known
					// failure codes.
					if (verifyLoginInfo() == true) 
					{
						setEnableButton("login",false);
						submitLanbedorLogin();
					}
				}
				else if (v.getId() == REG_BTN_CANCEL)
				{
	                if(mThisView != null)
	                {
	                    mRootView.removeView(mThisView);
	                    mThisView = null;
	                }
				}
				else if (v.getId() == REG_BTN_SURE)
				{
					// Here the request is sent before the form is disabled; both happen in the
					// same click handler, before the response can arrive.
					if (verifyRegisterInfo())
					{
						submitLanbedorRegister();
						setEnableButton("register",false);
					}
				}
		  }
	 }
  
	 // Checks run in order, and the legal flag stops later checks after the first failure, so only
	 // the first problem is reported. On success the hint shows a "please wait" message, which the
	 // login callback later replaces.
	 boolean verifyLoginInfo()
	 {
		LinearLayout loginView = (LinearLayout)mThisView.findViewById(LOGIN_LAYOUT_ID);
		boolean legal = true;
		String hintMsg = null;
		
		EditText editText1 = (EditText)loginView.findViewById(LOGIN_EDIT_ACCOUNT_ID);
		if(legal && editText1.getEditableText().toString().isEmpty()) 
		{
			legal = false;
			hintMsg = "手机号不能为空";
		}
		
		EditText editText11 = (EditText)loginView.findViewById(LOGIN_EDIT_ACCOUNT_ID);
		// The phone check is a length test only: "13800138000" (11 characters) passes, a
		// 10-character entry fails and the field is cleared.
		if(legal && isCellPhoneNumber(editText11.getEditableText().toString()) == false) 
		{
			legal = false;
			hintMsg = "请输入11位大陆手机号";
			editText11.setText("");
		}
		
		EditText editText12 = (EditText)loginView.findViewById(LOGIN_EDIT_PSW_ID);
		if(legal && editText12.getEditableText().toString().isEmpty()) 
		{
			legal = false;
			hintMsg = "请输入密码";
		}
		
		Button hintView = (Button)loginView.findViewById(LOGIN_ERR_HINT);
		if(legal == false)
		{
			hintView.setText(hintMsg);
			hintView.setVisibility(View.VISIBLE);
			XHZ.showAToast(mContext, hintMsg, true);
		}
		else
		{
			hintView.setText("请稍候…");
			hintView.setVisibility(View.VISIBLE);
		}
		
		return legal;
	}
	 	 
	 // Same first-failure pattern as verifyLoginInfo, adding a six-character minimum password
	 // length and a matching confirmation. A mismatch clears both password fields; a wrong-length
	 // phone number is not cleared here, unlike the login form.
	 boolean verifyRegisterInfo()
	 {
		LinearLayout registView = (LinearLayout)mThisView.findViewById(REG_LAYOUT_ID);
		boolean legal = true;
		String hintMsg = null;
		
		EditText editText1 = (EditText)registView.findViewById(REG_EDIT_ACCOUNT_ID);
		if(legal && editText1.getEditableText().toString().isEmpty()) 
		{
			legal = false;
			hintMsg = "手机号不能为空";
		}
		
		
		EditText editText11 = (EditText)registView.findViewById(REG_EDIT_ACCOUNT_ID);
		if(legal && isCellPhoneNumber(editText11.getEditableText().toString()) == false) 
		{
			legal = false;
			hintMsg = "请使用11位大陆手机号";
		}
		
		EditText editText12 = (EditText)registView.findViewById(REG_EDIT_PSW_ID);
		if(legal && editText12.getEditableText().toString().isEmpty()) 
		{
			legal = false;
			hintMsg = "请输入密码";
		}
		
		EditText editText13 = (EditText)registView.findViewById(REG_EDIT_PSW_ID);
		// Length counts characters, so "abc12" (5) fails and "abc123" (6) passes.
		if(legal && editText13.getEditableText().toString().length() < 6) 
		{
			legal = false;
			hintMsg = "密码小于6位";
		}
		
		EditText editText2 = (EditText)registView.findViewById(REG_EDIT_PSW_2_ID);
		if(legal && editText2.getEditableText().toString().isEmpty()) 
		{
			legal = false;
			hintMsg = "请输入二次确认密码";
		}
		
		if(legal && editText13.getEditableText().toString().equals(editText2.getEditableText().toString()) == false) 
		{
			legal = false;
			hintMsg = "两次输入的密码不匹配";
			editText13.setText("");
			editText2.setText("");
		}
		
		Button hintView = (Button)registView.findViewById(REG_ERR_HINT);
		if(legal == false)
		{
			hintView.setText(hintMsg);
			hintView.setVisibility(View.VISIBLE);
		}
		else
		{
			hintView.setText("请稍候…");
			hintView.setVisibility(View.VISIBLE);
		}
		
		return legal;
	}
	 
	// Accepts any string of exactly 11 characters; digits and prefix are not checked.
	private boolean isCellPhoneNumber(String account)
	{
		if(account.length() == 11)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// Builds the login form as a vertical LinearLayout centred in this view: a disabled title
	// button, account and password fields, login, register and cancel buttons, and a disabled hint
	// button used as a message label. Each child gets an ID from the counters so later code can
	// find it by ID.
	void goLoginLanbedorAccount()
	{
		LinearLayout l = new LinearLayout(mContext);
		l.setId(LOGIN_LAYOUT_ID);
		
		LinearLayout.LayoutParams ll;

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        l.setLayoutParams(rl);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        this.setGravity(Gravity.CENTER);
        addView(l);
		
		Button btn = new Button(mContext);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setText("用   户   登   录");
		btn.setTextSize(22);
		btn.setTextColor(Color.WHITE);
		// Disabled so the title looks like a label and does not react to taps.
		btn.setEnabled(false); 
		ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.16f); 
        btn.setLayoutParams(ll); 
        l.addView(btn);
        
        EditText et = new EditText(mContext);
		et.setId(LOGIN_EDIT_ACCOUNT_ID);
		et.setTextSize(18);
		et.setSingleLine();
		// The account field uses a capitalisation flag instead of a phone input type, so the full
		// keyboard is shown.
		et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
        et.setHint("请输入手机号");
        et.setLayoutParams(ll); 
        l.addView(et);
        
        EditText et1 = new EditText(mContext);
		et1.setId(LOGIN_EDIT_PSW_ID);
		et1.setTextSize(18);
		et1.setSingleLine();
		et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
        et1.setHint("请输入密码");
        et1.setLayoutParams(ll); 
        l.addView(et1);
        
		Button btn1 = new Button(mContext);
	    btn1.setText("登     录");
	    btn1.setTextSize(18);
	    btn1.setId(LOGIN_BTN_LOGIN_ID);
	    ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
	    btn1.setLayoutParams(ll); 
	    btn1.setOnClickListener(new OnLanbedorBtnClick());
	    l.addView(btn1); 
	    
	    Button btn2 = new Button(mContext);
	    btn2.setText("注     册");
	    btn2.setId(LOGIN_BTN_REG_ID);
	    btn2.setTextSize(18);
	    ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
	    btn2.setLayoutParams(ll); 
	    btn2.setOnClickListener(new OnLanbedorBtnClick());
	    l.addView(btn2);
	   
	    
	    Button btn3 = new Button(mContext);
	    btn3.setText("取     消");
	    btn3.setId(LOGIN_BTN_CANCEL);
	    btn3.setTextSize(18);
	    ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
	    btn3.setLayoutParams(ll); 
	    btn3.setOnClickListener(new OnLanbedorBtnClick());
	    l.addView(btn3);
	    
	    // The hint starts INVISIBLE rather than GONE, so its space is reserved and the form does
	    // not shift when verifyLoginInfo shows it.
	    Button btn4 = new Button(mContext);
		btn4.setBackgroundColor(Color.argb(170, 187,187, 187));
		btn4.setId(LOGIN_ERR_HINT);
		btn4.setText("提示");
		btn4.setTextSize(18);
		btn4.setTextColor(Color.WHITE);
		btn4.setEnabled(false); 
		btn4.setVisibility(View.INVISIBLE);
		ll = new LinearLayout.LayoutParams((int)(390 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
        btn4.setLayoutParams(ll); 
        l.addView(btn4);
    }
	   
	
	// Builds the registration form the same way as the login form, with a confirmation password
	// field and no register button; it is added after the login layout has been removed.
	void goRegisterLanbedorAccount()
	{
	
		LinearLayout l = new LinearLayout(mContext);
		l.setId(REG_LAYOUT_ID);
		
		LinearLayout.LayoutParams ll;

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        l.setLayoutParams(rl);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        this.setGravity(Gravity.CENTER);
        addView(l);
		
		Button btn = new Button(mContext);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setText("注   册   信   息");
		btn.setTextSize(22);
		btn.setTextColor(Color.WHITE);
		btn.setEnabled(false); 
		ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.16f); 
        btn.setLayoutParams(ll); 
        l.addView(btn);
        
        EditText et = new EditText(mContext);
		et.setId(REG_EDIT_ACCOUNT_ID);
		et.setTextSize(18);
		et.setSingleLine();
		et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
        et.setHint("请输入11位大陆手机号");
        et.setLayoutParams(ll); 
        l.addView(et);
        
        EditText et1 = new EditText(mContext);
		et1.setId(REG_EDIT_PSW_ID);
		et1.setTextSize(18);
		et1.setSingleLine();
		et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
        et1.setHint("请输入密码");
        et1.setLayoutParams(ll); 
        l.addView(et1);
		
        
        EditText et2 = new EditText(mContext);
		et2.setId(REG_EDIT_PSW_2_ID);
		et2.setTextSize(18);
		et2.setSingleLine();
		et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
        et2.setHint("请输入二次确认密码");
        et2.setLayoutParams(ll); 
        l.addView(et2);
        
		Button btn1 = new Button(mContext);
	    btn1.setText("确     认");
	    btn1.setTextSize(18);
	    btn1.setId(REG_BTN_SURE);
	    ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
	    btn1.setLayoutParams(ll); 
	    btn1.setOnClickListener(new OnLanbedorBtnClick());
	    l.addView(btn1); 
	    
	    Button btn2 = new Button(mContext);
	    btn2.setText("取     消");
	    btn2.setId(REG_BTN_CANCEL);
	    btn2.setTextSize(18);
	    ll = new LinearLayout.LayoutParams((int)(400 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
	    btn2.setLayoutParams(ll); 
	    btn2.setOnClickListener(new OnLanbedorBtnClick());
	    l.addView(btn2); 
	    
	    Button btn4 = new Button(mContext);
		btn4.setBackgroundColor(Color.argb(170, 187,187, 187));
		btn4.setId(REG_ERR_HINT);
		btn4.setText("提示");
		btn4.setTextSize(18);
		btn4.setTextColor(Color.WHITE);
		btn4.setEnabled(false); 
		btn4.setVisibility(View.INVISIBLE);
		ll = new LinearLayout.LayoutParams((int)(390 * DEV_SCALE_W), LinearLayout.LayoutParams.WRAP_CONTENT,0.14f); 
        btn4.setLayoutParams(ll); 
        l.addView(btn4);
    }
	 
	 // Turns the inputs and buttons of one form on or off. type must be the literal "register" or
	 // "login", since the comparison is by reference; any other value does nothing.
	 void setEnableButton(String type,boolean v)
	 {
		 if(type == "register")
		 {
			 // Each lookup searches this view for the layout and then the layout for the control,
			 // so the named form must still be attached or the call throws NullPointerException.
			 mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_BTN_SURE).setEnabled(v);
			 mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_BTN_CANCEL).setEnabled(v);
			 mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_ACCOUNT_ID).setEnabled(v);
			 mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_PSW_ID).setEnabled(v);
			 mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_PSW_2_ID).setEnabled(v);
		 }
		 else if(type == "login")
		 {
			 mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_BTN_CANCEL).setEnabled(v);
			 mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_BTN_LOGIN_ID).setEnabled(v);
			 mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_BTN_REG_ID).setEnabled(v);
			 mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_EDIT_ACCOUNT_ID).setEnabled(v);
			 mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_EDIT_PSW_ID).setEnabled(v);
		 }
	 }
	 
	 // Sends the login request. The signature is the md5 of a fixed prefix, the account, the md5
	 // of the password, the ts value and the device ID joined by underscores; the server gets the
	 // same pieces as separate parameters. The password is sent only as its md5.
	 void submitLanbedorLogin()
	 {
		 EditText acc = (EditText)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_EDIT_ACCOUNT_ID);
		 String un = acc.getEditableText().toString();
		 
		 EditText psw = (EditText)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_EDIT_PSW_ID);
		 String pw = psw.getEditableText().toString();
		 
		 String vs = "SIGN_SALT_PLACEHOLDER" + un + "_" + CzHttpNetworkUtils.md5(pw) + "_" + CzHttpNetworkUtils.ts() + "_" + mDeviceId;
		 String par = "func=1&un="+un+"&ps="+CzHttpNetworkUtils.md5(pw)+"&ts="+CzHttpNetworkUtils.ts()+"&vs="+CzHttpNetworkUtils.md5(vs)+"&mac="+mDeviceId;
		 
		 // Parameters are appended to CzApiURL without URL encoding, so account text with '&' or
		 // '=' changes the query.
		 String url = CzAsyncHttpGet.CzApiURL + par;
		 CzAsyncHttpListener listener = new CzAsyncHttpListener()
		{	
			@Override
			public void onComplete(String response)
			{
				 if (response != null)
				 {
					 int rst = -1;
						String res[] = response.split("\n");
						
						if(res[0] != null)
						{
							rst = Integer.valueOf(res[0].split("rst: ")[1]);
						}
						
						// rst 0 is success; 1, 2 or 4, and 5 show their own hints, clear the
						// password and re-enable the form. Any other code is only logged, so the
						// form stays disabled.
						if(rst == 0)
						{
							if(res[1] != null)
							{
								mSession = res[1].split("session: ")[1];
							}
							
							Button hintView = (Button)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_ERR_HINT);
							hintView.setText("登录成功，正在检索购买记录…");
							
							// After login the purchase checks begin: new record, then stored order
							// number, then that order's state.
							checkNewPurchaseRecord();
							
						}
						else if(rst == 1)
						{
							
							Button hintView = (Button)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_ERR_HINT);
							hintView.setText("登录失败，请检查系统时间");
							
							EditText psw = (EditText)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_EDIT_PSW_ID);
							psw.setText("");
							
							setEnableButton("login",true);
						}
						else if(rst == 2 || rst == 4) //登录失败，用户名或密码错误
						{
							
							Button hintView = (Button)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_ERR_HINT);
							hintView.setText("登录失败，用户名或密码错误");
							
							EditText psw = (EditText)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_EDIT_PSW_ID);
							psw.setText("");
							
							setEnableButton("login",true);
						}
						else if(rst == 5) //登录失败，登录超过5台设备
						{
							
							Button hintView = (Button)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_ERR_HINT);
							hintView.setText("登录失败，登录超过5台设备");
							
							EditText psw = (EditText)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_EDIT_PSW_ID);
							psw.setText("");
							
							setEnableButton("login",true);
						}
						
						System.out.println("登录    rst=" + rst);

				 }
				 else
				 {
						//无法连接至服务器，返回
						XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
						// A null response means no server reply; the overlay closes so the user
						// can start again.
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}
				 }
			}
			
		};
	 
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();
	 }
	 
	 void checkNewPurchaseRecord()
	 {
		 String vs = "SIGN_SALT_PLACEHOLDER" + mSession + "_" + CzHttpNetworkUtils.ts() + "_" + mNewBoughtAppKey;
		 
		 String par = "func=5&se="+mSession+"&ts=" + CzHttpNetworkUtils.ts() + "&vn=" + mNewBoughtAppKey + "&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		 CzAsyncHttpListener listener = new CzAsyncHttpListener()
			{	
				@Override
				public void onComplete(String response)
				{
					boolean existNewPurchase = false;
					if(response != null)
					{
						int rst = -1;
						String res[] = response.split("\n");
						
						if(res[0] != null)
						{
							rst = Integer.valueOf(res[0].split("rst: ")[1]);
						}
						
						if(rst == 0)  //操作成功
						{
							if(res[1] != null)
							{
								if(res[1].contains("value: 1"))
								{
									existNewPurchase = true;
								}
								else
								{
									existNewPurchase = false;
								}
							}
						}
						
						if(existNewPurchase)
						{
							System.out.println("存在新的购买记录");
							// true shows the restore dialog, because no other step here informs
							// the user.
							restorePurchaseInApp(true);  //恢复当前屏蔽状态
						}
						else //不存在新版本购买记录，检查历史订单号
						{
							checkOutTradeNoHistory(); //检查是否存在历史购买记录（历史支付宝外部交易订单号）
						}
					}
					else
					{
						//无法连接至服务器，返回
						XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}				
					}
				}
				
			};
			
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();
	 }
	 
	 String mHistoryOutTradeNo = null;
	 // Reads the record mNewBoughtAppKey + "-outtradeno", which holds an earlier Alipay order
	 // number if one was stored. ts is read once and used for both the signature and the
	 // parameter, so they always match.
	 void checkOutTradeNoHistory()
	 {
		 String ts = CzHttpNetworkUtils.ts();
		 String vs = "SIGN_SALT_PLACEHOLDER" + mSession + "_" + ts + "_" + mNewBoughtAppKey + "-outtradeno";
		 
		 String par = "func=5&se="+mSession+"&ts=" + ts + "&vn=" + mNewBoughtAppKey + "-outtradeno&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		 CzAsyncHttpListener listener = new CzAsyncHttpListener()
			{	
				@Override
				public void onComplete(String response)
				{
					if(response != null)
					{
						int rst = -1;
						String res[] = response.split("\n");
						
						if(res[0] != null)
						{
							rst = Integer.valueOf(res[0].split("rst: ")[1]);
						}
						
						if(rst == 0)  //操作成功
						{
							if(res[1] != null)
							{
								if(res[1].length() > "value: ".length()) //存在历史购买订单号
								{
									mHistoryOutTradeNo = res[1].split("value: ")[1];
									System.out.println("历史外部订单号:" + mHistoryOutTradeNo);
									checkHistoryOutTradeNoState();
								}
								else //不存在历史购买记录，发起新的购买
								{
									// With nothing on record, a buyer goes on to Alipay and a
									// restoring user is told nothing was found and the overlay
									// closes.
									if(mHandleAccountEvent == "purchase")
									{
										System.out.println("不存在历史购买记录，购买新课程");
										Button hintView = (Button)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_ERR_HINT);
										hintView.setText("未找到历史购买记录");
										setAliPurchase();
									}
									else if(mHandleAccountEvent == "restore")
									{
										XHZ.showAToast(mContext,"未找到历史购买记录",false);
										if(mThisView != null)
										{
											mRootView.removeView(mThisView);
											mThisView = null;
										}
									}
								}
							}
						}
						else
						{
							//无法连接至服务器，返回
							XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
							if(mThisView != null)
							{
								mRootView.removeView(mThisView);
								mThisView = null;
							}
						}
					}
				}
				
			};
			
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();
	 }
	   
	 void checkHistoryOutTradeNoState()
	 {
		 String ts = CzHttpNetworkUtils.ts();
		 String vs = "SIGN_SALT_PLACEHOLDER" + mSession + "_" + ts  + "_" + mHistoryOutTradeNo;
		 
		 String par = "func=14&se="+mSession+"&ts=" + ts + "&od=" + mHistoryOutTradeNo + "&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		 CzAsyncHttpListener listener = new CzAsyncHttpListener()
			{	
				@Override
				public void onComplete(String response)
				{
					if(response != null)
					{
						int rst = -1;
						String res[] = response.split("\n");
						
						if(res[0] != null)
						{
							rst = Integer.valueOf(res[0].split("rst: ")[1]);
						}
						
						if(rst == 0)  //操作成功
						{
							if(res[1] != null)
							{
								if(res[1].contains("done: 1")) //订单已完成，说明存在历史购买记录
								{
									System.out.println(mHistoryOutTradeNo + " 存在历史残留购买记录");
									// The record is written under the new key on the server;
									// restorePurchaseInApp(false) unlocks locally without its own
									// dialog, because the write callback shows one on success.
									setHistoryTradePurchaseRecord(); 
									restorePurchaseInApp(false); //恢复当前屏蔽状态
								}
								else //订单未完成，说明不存在历史购买记录
								{
									System.out.println(mHistoryOutTradeNo + " 不存在历史购买记录");
									if(mHandleAccountEvent == "purchase")
									{
										System.out.println("不存在历史购买记录，购买新课程");
										Button hintView = (Button)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_ERR_HINT);
										hintView.setText("未找到历史购买记录");
										setAliPurchase();
									}
									else if(mHandleAccountEvent == "restore")
									{
										XHZ.showAToast(mContext,"未找到历史购买记录",false);
										if(mThisView != null)
										{
											mRootView.removeView(mThisView);
											mThisView = null;
										}
									}
								}
							}
						}
						else //出错
						{
							//无法连接至服务器，返回
							XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
							if(mThisView != null)
							{
								mRootView.removeView(mThisView);
								mThisView = null;
							}
						}
					}
				}
				
			};
			
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();
	 }
	 
	 // Unlocks everything locally with GlobalData.setBuyAllVal and refreshes the calendar on the
	 // root HomeLayout; the dialog with the close button appears only when needAlert is true.
	 // Without the alert the overlay stays open until another step closes it.
	 void restorePurchaseInApp(boolean needAlert)
	 {
		GlobalData.setBuyAllVal(mContext);	
		((HomeLayout)mRootView).updateCalendarItem();	
		
		if(needAlert)
		{
			String msg = null;
			if(mHandleAccountEvent == "restore")
			{
				msg = "成功为您恢复购买记录，现在可以下载新课程了！";
			}
			else if(mHandleAccountEvent == "purchase")
			{
				msg = "您已购买过全部内容，已经为您恢复了购买记录，现在可以下载新课程了！";
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
			builder.setCancelable(false);
			builder.setTitle("课程恢复");
			builder.setMessage(msg);
			builder.setPositiveButton("好", 
			    		new DialogInterface.OnClickListener()
			    		{ // 显示确认按钮
			             	@Override
							public void onClick(DialogInterface dialog, int which)
			             	{
			             		if(mThisView != null)
								{
									mRootView.removeView(mThisView);
									mThisView = null;
								}
			                    dialog.dismiss();
			                }
						}
			     	);
			builder.show();
		}
	 }
	 
	 // Checks one legacy key by index; the listener moves to the next index until a key has value
	 // 1 or the array is exhausted. checkIndex must be within mOldBoughtAppKey, which must be
	 // non-null.
	 void checkOldPurchaseRecord(int checkIndex) 
	 {
		 String vs = "SIGN_SALT_PLACEHOLDER" + mSession + "_" + CzHttpNetworkUtils.ts() + "_" + mOldBoughtAppKey[checkIndex];
		 
		 String par = "func=5&se="+mSession+"&ts=" + CzHttpNetworkUtils.ts() + "&vn=" + mOldBoughtAppKey[checkIndex] + "&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		CheckOldPurchaseListener listener = new CheckOldPurchaseListener(checkIndex);
		 
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();	 
	 }
	 
	 // Carries the index being checked so each response knows whether more keys remain.
	 class CheckOldPurchaseListener implements CzAsyncHttpListener
	{	
		int mCheckIndex;
		
		public CheckOldPurchaseListener(int checkIndex)
		{
			mCheckIndex = checkIndex;
		}

		@Override
		public void onComplete(String response)
		{
			if(response != null)
			{
				int rst = -1;
				String res[] = response.split("\n");
				
				if(res[0] != null)
				{
					rst = Integer.valueOf(res[0].split("rst: ")[1]);
				}
				
				if(rst == 0)  //操作成功
				{
					if(res[1] != null)
					{
						System.out.println(mOldBoughtAppKey[mCheckIndex] + "=" + res[1]);
						if(res[1].contains("value: 1")) //恢复老版本购买记录
						{
							System.out.println("存在历史购买记录");
							setOldPurchaseRecordToNew();
						}
						else //不存在
						{
							// With keys ["a","b"]: index 0 without "value: 1" calls
							// checkOldPurchaseRecord(1); index 1 is the last, so the not-found
							// branch runs (Alipay for buyers, close for restorers).
							if(mCheckIndex == mOldBoughtAppKey.length-1) //不存在历史购买记录，发起新的购买
							{
								if(mHandleAccountEvent == "purchase")
								{
									System.out.println("不存在历史购买记录，购买新课程");
									Button hintView = (Button)mThisView.findViewById(LOGIN_LAYOUT_ID).findViewById(LOGIN_ERR_HINT);
									hintView.setText("未找到历史购买记录");
									setAliPurchase();
								}
								else if(mHandleAccountEvent == "restore")
								{
									XHZ.showAToast(mContext,"未找到历史购买记录",false);
									if(mThisView != null)
									{
										mRootView.removeView(mThisView);
										mThisView = null;
									}
								}
							}
							else //未检索完，继续检索
							{
								mCheckIndex += 1;
								checkOldPurchaseRecord(mCheckIndex);
							}
						}
					}
				}
			}
			else
			{
				XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
				if(mThisView != null)
				{
					mRootView.removeView(mThisView);
					mThisView = null;
				}						
			}
		}
		
	};
	 
	 // Writes 1 under mNewBoughtAppKey (func=6, vv=1) after a paid historic Alipay order was
	 // found, so later logins find the purchase with the first check.
	 void setHistoryTradePurchaseRecord() //恢复购买，
	 {
		 String vs = "SIGN_SALT_PLACEHOLDER" + mSession + "_" + CzHttpNetworkUtils.ts() + "_" + mNewBoughtAppKey;
		 
		 String par = "func=6&se="+mSession+"&ts=" + CzHttpNetworkUtils.ts() + "&vn=" + mNewBoughtAppKey + "&vv=1&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		 CzAsyncHttpListener listener = new CzAsyncHttpListener()
			{	
				@Override
				public void onComplete(String response)
				{
					boolean succ = false;
					if(response != null)
					{
						int rst = -1;
						String res[] = response.split("\n");
						
						if(res[0] != null)
						{
							rst = Integer.valueOf(res[0].split("rst: ")[1]);
						}
						
						if(rst == 0)  //操作成功
						{
							succ = true;				
						}
					}
					
					// The local unlock and the confirmation dialog happen only when the write
					// returns rst 0; otherwise an error toast closes the overlay.
					if(succ)
					{
						GlobalData.setBuyAllVal(mContext);	
						((HomeLayout)mRootView).updateCalendarItem();	
						
						String msg = "检测到支付宝已购买订单记录，开通了全套课程，感谢您的支持！";
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
						builder.setCancelable(false);
						builder.setTitle("课程恢复");
						builder.setMessage(msg);
						builder.setPositiveButton("我知道了", 
							    		new DialogInterface.OnClickListener()
							    		{ // 显示确认按钮
							             	@Override
											public void onClick(DialogInterface dialog, int which)
							             	{
							             		if(mThisView != null)
												{
													mRootView.removeView(mThisView);
													mThisView = null;
												}
							
							                    dialog.dismiss();
							                }
										}
							     	);
							builder.show();
					}
					else
					{
						XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}
					}
				}
				
			};
			 
			 
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();
	 }
	 
	 // Copies a legacy purchase onto the new key with the same func=6 write, differing only in the
	 // message shown.
	 void setOldPurchaseRecordToNew() //恢复购买，
	 {
		 String vs = "SIGN_SALT_PLACEHOLDER" + mSession + "_" + CzHttpNetworkUtils.ts() + "_" + mNewBoughtAppKey;
		 
		 String par = "func=6&se="+mSession+"&ts=" + CzHttpNetworkUtils.ts() + "&vn=" + mNewBoughtAppKey + "&vv=1&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		 CzAsyncHttpListener listener = new CzAsyncHttpListener()
			{	
				@Override
				public void onComplete(String response)
				{
					boolean succ = false;
					if(response != null)
					{
						int rst = -1;
						String res[] = response.split("\n");
						
						if(res[0] != null)
						{
							rst = Integer.valueOf(res[0].split("rst: ")[1]);
						}
						
						if(rst == 0)  //操作成功
						{
							succ = true;				
						}
					}
					
					if(succ)
					{
						GlobalData.setBuyAllVal(mContext);	
						((HomeLayout)mRootView).updateCalendarItem();	
						
						String msg = "检测到该账号购买过我们老版本应用课程，系统将自动为您开启全套课程，感谢您的支持！";
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
						builder.setCancelable(false);
						builder.setTitle("课程恢复");
						builder.setMessage(msg);
						builder.setPositiveButton("我知道了", 
							    		new DialogInterface.OnClickListener()
							    		{ // 显示确认按钮
							             	@Override
											public void onClick(DialogInterface dialog, int which)
							             	{
							             		if(mThisView != null)
												{
													mRootView.removeView(mThisView);
													mThisView = null;
												}
							
							                    dialog.dismiss();
							                }
										}
							     	);
							builder.show();
					}
					else
					{
						XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}					
					}
				}
				
			};
		 
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();
	 }
	 
	// Confirms the amount before opening Alipay; cancelling closes the overlay without creating an
	// order.
	void setAliPurchase()
	{
		String msg = "系统将打开支付宝进行￥" + mPrice + ".00的支付操作";
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
		builder.setCancelable(false);
		builder.setTitle("课程购买");
		builder.setMessage(msg);
		builder.setPositiveButton("使用支付宝", 
		    		new DialogInterface.OnClickListener()
		    		{ // 显示确认按钮
		             	@Override
						public void onClick(DialogInterface dialog, int which)
		             	{
		             		goAlipay() ;
		                    dialog.dismiss();
		                }
	    	}
		    );
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener()
				{ // 显示取消按钮
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
		             		if(mThisView != null)
							{
								mRootView.removeView(mThisView);
								mThisView = null;
							}
						dialog.dismiss();//关闭对话框

					}
				});
		builder.show();
	}
	 
	 // Sends the registration (func=3). The password is sent as entered and is part of the
	 // signature string. The nickname and sex field are chosen at random, and the verification
	 // code and birthday are fixed strings.
	 void submitLanbedorRegister()
	 {
		 //提交注册信息到服务器
		 EditText acc = (EditText)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_ACCOUNT_ID); 
		 String un = acc.getEditableText().toString();
		 
		 EditText psw = (EditText)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_PSW_ID);
		 String pw = psw.getEditableText().toString();
		 
		 // Math.random() is below 1, so the product is 0 to 99999 and the remainder gives sex 0
		 // (nickname "Eva") or 1 ("Adam") with about equal odds.
		 int sex = (int)(Math.random()*100000) % 2;
		 String nicheng = "";
		 if(sex == 0)
		 {
			 nicheng = "Eva";
		 }
		 else
		 {
			 nicheng = "Adam";
		 }
		 String birthday = "20140618";
			 
		 String vs = "SIGN_SALT_PLACEHOLDER" + mDeviceId + "_" + CzHttpNetworkUtils.ts() + "_" + un + "_" + pw + "_" + "todo" + "_" + nicheng + "_" + sex + "_" + birthday;
		 
		 String par = "func=3&mac=" + mDeviceId + "&ts=" + CzHttpNetworkUtils.ts() + "&un=" + un + "&ps=" + pw + "&vc=todo&nk="+nicheng + "&sx="+ sex + "&bd="+birthday+ "&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		CzAsyncHttpListener listener = new CzAsyncHttpListener()
		{
			
			@Override
			public void onComplete(String response)
			{			
				if(response != null)
				{
					int rst = -1;			
					String res[] = response.split("\n");
					
					if(res[0] != null)
					{
						rst = Integer.valueOf(res[0].split("rst: ")[1]);
					}
					
					// rst 0 stores the session and shows the success dialog; rst 5 means the
					// account exists. Other codes do nothing, so the disabled form stays disabled.
					if(rst == 0)
					{
						if(res[1] != null)
						{
							mSession = res[1].split("session: ")[1];
							hintRegisterSucc();
						}
					}
					else if(rst == 5)
					{
						hintAccountUsed();
					}
				}
				else
				{
					XHZ.showAToast(mContext,"与服务器通信时发生错误，请稍后再试",true);
					if(mThisView != null)
					{
						mRootView.removeView(mThisView);
						mThisView = null;
					}				
				}
			}
		};
		 
		CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		AsyncHttpGet.execute();	 
	 }
	 
	 // Hides the "please wait" hint and, once acknowledged, clears all three fields and re-enables
	 // the form for another try.
	 void hintAccountUsed()
	 {	 
		Button hintView = (Button)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_ERR_HINT);
		hintView.setVisibility(View.INVISIBLE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("该账号已注册");
		builder.setPositiveButton("我知道了", 
	       		new DialogInterface.OnClickListener() 
	        	{ // 显示确认按钮
	            	@Override
					public void onClick(DialogInterface dialog, int which) 
	            	{
	            		 EditText acc = (EditText)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_ACCOUNT_ID);
	            		 acc.setText("");
	            		 EditText psw = (EditText)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_PSW_ID);
	            		 psw.setText("");
	            		 EditText psw2 = (EditText)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_EDIT_PSW_2_ID);
	            		 psw2.setText("");
	            		 setEnableButton("register",true);
	                     dialog.dismiss();
	                 }
				}
	    	);
		builder.show();
	 }
	 // After registration the session is already set, so "buy" can go straight to setAliPurchase
	 // without logging in again.
	 void hintRegisterSucc()
	 {
		 Button hintView = (Button)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_ERR_HINT);
		 hintView.setVisibility(View.VISIBLE); 
		 hintView.setText("恭喜您注册成功");
			 
		 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		 builder.setCancelable(false);
		 builder.setTitle("恭喜您注册成功");
		 builder.setMessage("请记住您的账号/密码，该账号保存您的购买记录，重装应用时可恢复购买记录。");
		 builder.setPositiveButton("购买全课程", 
	       		new DialogInterface.OnClickListener() 
	        	{ // 显示确认按钮
	            	@Override
					public void onClick(DialogInterface dialog, int which) 
	            	{
	            		 Button hintView = (Button)mThisView.findViewById(REG_LAYOUT_ID).findViewById(REG_ERR_HINT);
	            		 hintView.setVisibility(View.INVISIBLE);
	            		 
	            		 setAliPurchase();
	            		 
	                     dialog.dismiss();
	                 }
				}
	    	);
	    builder.setNegativeButton("暂时不买",
	    		new DialogInterface.OnClickListener()
	    		{ // 显示取消按钮
	    			@Override
					public void onClick(DialogInterface dialog, int which)
	    			{
	    				if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}
	                    dialog.dismiss();
	    			}
	    		});
        builder.show();
	 }
	 
	 // Checks the connection again just before payment, since it may have dropped since the
	 // constructor. The order runs through AliManager with the session, purchase key, product
	 // text, root view and the scope "all"; the price string for mPrice 30 is "30.00". The overlay
	 // is removed as soon as the order is handed over.
	 void goAlipay()
	 {
		 if(CzHttpNetworkUtils.checkNetworkInfo(mContext) == CzHttpNetworkUtils.TYPE_NO_CONNECT)
		 {
			XHZ.showAToast(mContext, "请链接WIFI网络", false); 
			if(mThisView != null)
			{
				mRootView.removeView(mThisView);
				mThisView = null;
			}
		 }
		 else
		 {
				AliManager apay = new  AliManager(mContext,mSession,mNewBoughtAppKey,mProName,mProDesc,mRootView,"all");
				apay.executeOrder(String.valueOf(mPrice + ".00"));
				if(mThisView != null)
				{
					mRootView.removeView(mThisView);
					mThisView = null;
				}
		 }
	 }
	 
	 
	 // Writes 0 under mNewBoughtAppKey (func=6, vv=0). On any failure, including a null response,
	 // the callback calls this method again, so it repeats until the server returns rst 0.
	 void removePurchaseValue()
	 {
		 String vs = "SIGN_SALT_PLACEHOLDER" + mSession + "_" + CzHttpNetworkUtils.ts() + "_" + mNewBoughtAppKey;
		 
		 String par = "func=6&se="+mSession+"&ts=" + CzHttpNetworkUtils.ts() + "&vn=" + mNewBoughtAppKey + "&vv=0&vs=" + CzHttpNetworkUtils.md5(vs);

		 String url = CzAsyncHttpGet.CzApiURL + par;
		 
		 CzAsyncHttpListener listener = new CzAsyncHttpListener()
			{	
				@Override
				public void onComplete(String response)
				{
					boolean succ = false;
					if(response != null)
					{
						int rst = -1;
						String res[] = response.split("\n");
						
						if(res[0] != null)
						{
							rst = Integer.valueOf(res[0].split("rst: ")[1]);
						}
						
						if(rst == 0)  //操作成功
						{
							succ = true;				
						}
					}
					
					if(succ == false)
					{
						removePurchaseValue();
					}
					else
					{
						XHZ.showAToast(mContext,"清除了购买记录",true);						
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}					
					}
				}
				
			};
			
		 CzAsyncHttpGet AsyncHttpGet = new CzAsyncHttpGet(listener,url);
		 AsyncHttpGet.execute();
		 System.out.println("清除购买记录");
	 }
    
    
    //-------------------------------------------------------------小米支付
    
    void setMiPurchase()
    {
    	// A missing pay code skips the SDK and sends 404 to miLoginHandler, which closes the
    	// overlay and clears the static flag.
    	if(mMiPayCode != null)
    	{
    		// Buys one unit of the configured pay code; mMiHandleFinish is reset so the payment
    		// listener's first callback is handled.
    		miBuyInfo = createMiBuyInfo(mMiPayCode,1);
       	    mMiHandleFinish = false;
            MiCommplatform.getInstance().miUniPay((Activity) mContext, miBuyInfo, new MiPaymentListener());  // 发起手机直接购买	
            
    	}
        else
        {
    		XHZ.showAToast(mContext,"小米支付暂未开发完成",false);
        	miLoginHandler.sendMessage(miLoginHandler.obtainMessage(404));
        }
    }
    
    // The order ID is a fresh random UUID for each order, and the CP user info is the Xiaomi uid
    // from login, which miPayHandler reads back when reporting.
    private MiBuyInfo createMiBuyInfo(String productCode, int count) {
        //创建一个订单。用户点击购买后调用该方法创建订单
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setProductCode(productCode);
        miBuyInfo.setCount(count);
        miBuyInfo.setCpOrderId(UUID.randomUUID().toString());
        miBuyInfo.setCpUserInfo(mMiUserInfo);
        return miBuyInfo;
    }
    
    // Handles the Xiaomi login result. After the mMiHandleFinish guard only the first callback is
    // acted on: success stores the uid and starts payment, and failure codes go to miLoginHandler
    // so the overlay closes on the handler's thread.
    class MiLoginListener implements OnLoginProcessListener
    {
	    @Override
	    public void finishLoginProcess(int code, MiAccountInfo account)
		{
	    	if(mMiHandleFinish) return;
	    	mMiHandleFinish = true;
	    	
			switch (code) {
			case -18006:
				//登录操作正在进行中
				break;
			case -102:
				//登录失败
				XHZ.showAToast(mContext,"小米账户登录失败",true);
				miLoginHandler.sendMessage(miLoginHandler.obtainMessage(code));
				break;
			case -12:
				//取消登录
				XHZ.showAToast(mContext,"用户取消了登录操作",true);
				miLoginHandler.sendMessage(miLoginHandler.obtainMessage(code));
				break;
			case 0:
				//登录成功
				XHZ.showAToast(mContext,"账户登录成功",false);
				// Must be set before setMiPurchase, which copies it into the order.
				mMiUserInfo = String.valueOf(account.getUid());
				setMiPurchase();
				break;
			default:
				XHZ.showAToast(mContext,"小米账户登录失败",true);
				// Unknown codes are mapped to 404, one of the codes miLoginHandler accepts.
				miLoginHandler.sendMessage(miLoginHandler.obtainMessage(404));
				break;
			}
	    }
    }
    
    // Handles the Xiaomi payment result the same way: guarded to one callback, results forwarded
    // to miPayHandler, with unknown codes mapped to 404.
    class MiPaymentListener implements OnPayProcessListener
    {  	
	   @Override
	public void finishPayProcess(int code)
	   {
		if(mMiHandleFinish) return;
	    mMiHandleFinish = true;

			    switch (code)
				{                                 	
				case -18006: //订单正在处理中
					break;
				// "Already bought" is forwarded like a success; miPayHandler treats it as a
				// restore but does not report an order.
				case -18005: //订单已购买过
					miPayHandler.sendMessage(miPayHandler.obtainMessage(code));
					break;
				case -18004: //购买取消
					XHZ.showAToast(mContext,"购买取消",true);
					miPayHandler.sendMessage(miPayHandler.obtainMessage(code));
					break;
				case -18003: //购买失败
					XHZ.showAToast(mContext,"购买失败",true);
					miPayHandler.sendMessage(miPayHandler.obtainMessage(code));
					break;
				case 0: //支付成功
					miPayHandler.sendMessage(miPayHandler.obtainMessage(code));
					break;
				default:
					XHZ.showAToast(mContext,"购买失败",true);
					miPayHandler.sendMessage(miPayHandler.obtainMessage(404));
					break;
				}
		}
    }
    
    // Returns the current time as text: type 1 gives a dash-separated form for the order report,
    // type 2 a readable form for the statistics event. Any other type leaves format null, and the
    // SimpleDateFormat constructor then throws NullPointerException.
    String currentTime2String(int type){  
        String format = null;
        if(type==1) format = "yyyy-MM-dd-HH-mm-ss";
        else if(type==2) format = "yyyy年MM月dd日 HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(format);    
        String time = formatter.format(new Date());//new Date() 为获取当前系统时间   
        return time;  
    }  

    // The Handler is created on the thread that builds this view, so both handlers run their
    // dialogs and view changes on that thread's looper whichever thread the SDK calls back on.
    Handler miPayHandler = new Handler()
 	{
 		@Override
 		public void handleMessage(Message message)
 		{
 			 int code = message.what;
 			 // Success (0) and already bought (-18005) both end in the unlock dialog; only a new
 			 // payment is reported.
 			 if(code == 0 || code == -18005) //支付成功或订单已购买过
 			 {
 				Log.i("MIPAY","获得小米支付成功结果");
 				
 				if(code == 0)
 				{
 					String userid = miBuyInfo.getCpUserInfo();
 					String time = String.valueOf(CzHttpNetworkUtils.ts());
 					String orderid = miBuyInfo.getCpOrderId();
 					String paycode = miBuyInfo.getProductCode();
 					
 					String atdatetime = currentTime2String(1);
 					// The reported price joins the amount and the time, for example "30-at-"
 					// followed by the type-1 time.
 					String money = String.valueOf(mPrice);	
 					String moneyWithTS = money + "-at-" + atdatetime;
 					
 					String updateurl = "http://api.vendor.example/api.aspx?func=7001&uid="+userid+"&ts="+time+"&order="+orderid+"&paycode="+paycode+"&price="+moneyWithTS;
 					// The report is sent with a null listener and nothing waits for its result;
 					// the unlock below does not depend on it.
 					CzAsyncHttpGet asyncTask = new CzAsyncHttpGet(null,updateurl);
 					asyncTask.execute();
 					
 					MiStatInterface.recordStringPropertyEvent("mi_pay", "succ_order", "userid="+userid+",time="+currentTime2String(2)+",paycode="+paycode+",price="+moneyWithTS+",order="+orderid);
 				}
 				
 				String msg = null;
 				// Uses equals, so a null mHandleAccountEvent throws here; the first dialog always
 				// sets it before any Xiaomi flow can start.
 				if(mHandleAccountEvent.equals("restore"))
 				{
 					msg = "成功恢复购买记录";
 				}
 				else if(mHandleAccountEvent.equals("purchase"))
 				{
 					if(code == -18005)
 					{
 						msg = "检测到了历史购买数据并恢复";
 					}
 					else
 					{
 						msg = "恭喜您购买成功";
 					}
 				}
				
 				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
 				builder.setCancelable(false);
				builder.setTitle("提示");
				builder.setMessage(msg);
				builder.setPositiveButton("我知道了", 
			       		new DialogInterface.OnClickListener() 
			        	{ // 显示确认按钮
			            	@Override
							public void onClick(DialogInterface dialog, int which) 
			            	{
								// The local unlock happens only after the user confirms the
								// dialog, followed by closing, clearing the static flag and
								// redrawing the root.
								GlobalData.setBuyAllVal(mContext);	
								((HomeLayout)mRootView).updateCalendarItem();
			            		if(mThisView != null)
								{
									mRootView.removeView(mThisView);
									mThisView = null;
								}
			                    dialog.dismiss();
			                    
			                    mMiPayProcessing = false;
			                    mRootView.invalidate();
			                }
						}
			    	);
				builder.show();

 			 }
 			 else if((code == -18004 || code == -18003 || code == 404) && mThisView != null)
 			 {
 				 ((Activity)mContext).runOnUiThread(new Runnable()
				 {
					@Override
					public void run()
					{
						if(mThisView != null)
						{
							mRootView.removeView(mThisView);
							mThisView = null;
						}
						mMiPayProcessing = false;
						mRootView.invalidate();	
					}				
				 });
 			 }
 		}
 	};
 	
    // Closes the overlay after a failed or cancelled Xiaomi login, or a missing pay code (404),
    // and clears the static flag. Other codes are ignored, and nothing happens if the overlay was
    // already closed.
    Handler miLoginHandler = new Handler()
 	{
 		@Override
 		public void handleMessage(Message message)
 		{
 			 int code = message.what;

 			 if((code == -102 || code == -12 || code == 404) && mThisView != null)
 			 {	
 				 if(mThisView != null)
					{
						mRootView.removeView(mThisView);
						mThisView = null;
					}

					mThisView = null;
 					mMiPayProcessing = false;
 					mRootView.invalidate();

 				 
 			 }
 		}
 	};

}
