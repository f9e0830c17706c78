/*
 * Shows a piano-code editor whose text and title come from the launching intent's "code" and
 * "name" extras, plays that code on background threads and saves it back to a project file. A tap
 * on the play button starts PlayFullThread from the start of the text, and a long press starts
 * PlayFromCursorThread from the cursor. Each thread splits the text into symbols, checks them,
 * maps each one to a sound index, plays it through SoundPlayUtils and sleeps for a delay scaled by
 * the chosen speed. Threads reach the UI only through MessageHandler, which shows toasts, swaps
 * the play/stop icon and selects the symbol being played. The shared fields player, follow and err
 * let a second tap end a running loop, and onDestroy sets err so the loop stops at its next check.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.code.piano.pressed.animation.slide;

import java.io.IOException;

public class MainActivity extends BaseActivity implements OnClickListener,OnLongClickListener {
	private SoundPlayUtils soundPlayer;//播放钢琴声用
	/**
	 * Symbols from the most recent split, shared by whichever play thread is running.
	 */
	private String[] code;//分割后的钢琴数码
	private EditText edit;//输入数码框
	private ImageView test,setting,help,click,save,num2;//功能按钮们
	private String pianoCode;//待执行的钢琴数码
	private String codem,duration;//codem为长按时光标前的内容，duration为停顿时间
	private int err;//错误信息
	private int error;//格式错误的数码个数
	private String mcode,mmcode;//演奏钢琴数码
	/**
	 * splitMode is also the separator width added to charOffset per symbol: 1 for comma mode, 0
	 * for per-character mode.
	 */
	private int num,splitMode,charOffset;//num为钢琴标识符作为序号，charOffset为从开头到当前演奏字符的长度，splitMode为分隔模式
	/**
	 * Holds BEGIN while idle and STOP while a play loop runs; a tap on the play button checks it
	 * to decide whether to start or stop.
	 */
	private int follow;//演奏状态
	private volatile Thread player;//正在演奏的线程，停止时打断它的等待
	/**
	 * Both are compared only for equality; STOP is also sent as a handler message code that does
	 * nothing.
	 */
	private static int BEGIN=144454,STOP=30823;
	private TextView speed;
	private String currentSymbol;
	private TextView nameView;
	/**
	 * Indexes both speeds and speed2; the default of 3 means 1.0X.
	 */
	private int speedIndex;
	private float[] speeds;
	/**
	 * Each entry is roughly the reciprocal of the matching speeds entry, and delays are multiplied
	 * by it: at 2.0X (index 6) a 400 ms wait becomes 400*0.5 = 200 ms.
	 */
	private float[] speed2;
	public static MainActivity main2;
	/**
	 * Values from ini.getIni(); this class uses index 0 (blank pause), 1 (newline pause), 2
	 * (default note length), 4 (show speed button), 5 (vibrate on tap) and 11 (vibrate on long
	 * press).
	 */
	private Object[] settingValues;
	private ini settingsReader;
	private String origin;
	private String name;
	private String Summary;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		speedIndex=3;
		speed2=new float[] {4,2,1.33f,1,0.8f,0.66f,0.5f,0.25f};
		speeds=new float[] {0.25f,0.5f,0.75f,1.0f,1.25f,1.5f,2.0f,4.0f};
		edit=findViewById(R.id.mainEditText1);
		test=findViewById(R.id.loginLogin);
		setting=findViewById(R.id.mainSetting);
		help=findViewById(R.id.mainHelp);
		click=findViewById(R.id.mainZdy);
		num2=findViewById(R.id.mainNum);
		save=findViewById(R.id.mainSave);
		speed=findViewById(R.id.mainSpeed);
		nameView=findViewById(R.id.mainName);
		settingsReader=new ini(this);
		settingValues=settingsReader.getIni();
		main2=MainActivity.this;
		// When setting 4 is false, the speed button is hidden and playback stays at the default
		// 1.0X.
		if(!(boolean)settingValues[4]) {
			speed.setVisibility(View.GONE);
		};
		speed.setOnClickListener(this);
		speed.setOnLongClickListener(this);
		setting.setOnClickListener(this);
		help.setOnClickListener(this);
		click.setOnClickListener(this);
		num2.setOnClickListener(this);
		save.setOnClickListener(this);
		test.setImageResource(R.drawable.begin);
		speed.setText(speeds[speedIndex]+"X");
		follow=BEGIN;
		test.setOnClickListener(this);
		test.setOnLongClickListener(this);
		soundPlayer=new SoundPlayUtils();
		// The static SoundPlayUtils.play used by the play threads is called only after this init.
		SoundPlayUtils.init(this);
		Bundle extras=getIntent().getExtras();
		origin=extras.getString("code");
		if(origin.startsWith("/*")&&origin.indexOf("*/")>1){
			pianoCode=origin.substring(origin.indexOf("*/")+2);
			Summary=origin.substring(2,origin.indexOf("*/"));
		}else{
			pianoCode=origin;
			Summary="";
		}
		edit.setText(pianoCode);
		name=extras.getString("name");
		nameView.setText(name);
		nameView.setSingleLine(true);
		nameView.setHorizontallyScrolling(true);
		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.requestFocus();
	}
	@Override
	public void onClick(View v) {
		// Settings are reread on every tap, so changes made in the setting screen apply without
		// restarting this screen.
		settingsReader=new ini(this);
		settingValues=settingsReader.getIni();
		if((boolean)settingValues[5]){
			Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(30);
		}
		// The text is read here on the UI thread; PlayFullThread reads it later from mcode.
		mcode=edit.getText().toString();
		switch(v.getId()){
			case R.id.loginLogin:
				// Counters from the previous run are cleared before a new thread starts.
				err=0;
				charOffset=0;
				error=0;
				//完整执行线程
				PlayFullThread pThread=new PlayFullThread();
				pThread.start();
				break;
			case R.id.mainSetting:
				Intent SettingIntent=new Intent(this,setting.class);
				startActivity(SettingIntent);
				break;
			case R.id.mainHelp:
				Intent Helpintent=new Intent(this,help.class);
				startActivity(Helpintent);
				break;
			case R.id.mainAbout:
				Intent Aboutintent=new Intent(this,about.class);
				startActivity(Aboutintent);
				break;
			case R.id.mainZdy:
				Intent Zdyintent=new Intent(this,num.class);
				startActivity(Zdyintent);
				break;
			case R.id.mainNum:
				Intent Numintent=new Intent(this,num2.class);
				startActivity(Numintent);
				break;
			case R.id.mainSave:
				try {
					tool.writeFile("/*"+Summary+"*/"+edit.getText().toString(),tool.ProjectFile+name+".cpc");
					Toast.makeText(this,"保存成功",Toast.LENGTH_SHORT).show();
				} catch (IOException e1) {
					Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.mainSpeed:
				// Cycles through the speeds and wraps from 4.0X back to 0.25X.
				if(speedIndex!=speeds.length-1)
				speedIndex++;
				else speedIndex=0;
				speed.setText(speeds[speedIndex]+"X");
				break;
		}
	}
	//从头演奏线程
	class PlayFullThread extends Thread {
		@Override
		public void run() {
			if(mcode.length()==0){
				//如果code是空的就不走了
				Message message=Message.obtain();
				message.what=134;
				message.obj="请输入钢琴码";
				handler.sendMessage(message);
			}
			else if(follow==BEGIN){
				// Commas take priority; with no comma and no parentheses each character is a
				// symbol; parentheses without commas set err to 123 and are rejected.
				if(mcode.contains(",")){
					code=mcode.split(",");
					splitMode=1;
				}else if(!mcode.contains("(")&&!mcode.contains(")")){
					code=mcode.split("");
					splitMode=0;
				}else{
					err=123;
				}
				if(err!=123){
					//把所有数码检查一遍
					for(int i=0;i<code.length;i++){
						// Each token must be a digit, newline, "*", "#", space or empty,
						// optionally followed by "(digits)"; the empty alternatives also let ""
						// and a bare "(500)" pass, so "5(300)" passes and "ab" fails.
						if(code[i].matches("([0-9]||\n||\\*||\\#|||| )(\\([0-9]{1,}\\)){0,1}")){

						}else{
							error++;
						}	
					}
					//如果有一个不是数码就报错
					if(error>0){
						Message message=Message.obtain();
						message.what=134;
						message.obj="格式错误";
						handler.sendMessage(message);
						// Code 83 only puts the play icon back, since this run never started.
						handler.sendEmptyMessage(83);
						follow=BEGIN;
					}else{
						Message message=Message.obtain();
						message.what=134;
						message.obj="格式正确";
						handler.sendMessage(message);
						//开始演奏,并跟新按钮状态与短演奏的状态
						handler.sendEmptyMessage(1424);
						player=this;
						follow=STOP;
						handler.sendEmptyMessage(STOP);
						// The loop ends at the last symbol, when err becomes 456, or when a stop
						// tap has replaced player.
						for(int i=0;(i<code.length)&&(err!=456)&&(player==this);i++){
							// Trace for "1,2(300)": i=0 gives 0+1+1-1 = 1, so [0,1] is selected;
							// i=1 gives 1+1+6 = 8, so [2,8] is selected, exactly "2(300)".
							charOffset=charOffset+splitMode+code[i].length();
							if(i==0){
								charOffset=charOffset-splitMode;
							}
							// In a token such as "2(300)" the first character is the symbol and
							// the digits inside the parentheses are the wait in milliseconds.
							if(code[i].contains("(")&&code[i].contains(")")){
								currentSymbol=code[i].substring(0,1);
								duration=code[i].substring(1).replace("(", "").replace(")", "");
							}else{
								currentSymbol=code[i];
								duration=null;
							}
							// Digits 0-9 map to sounds 1-10, "*" to 11, "#" to 12; 13
							// (blank/space), 14 (newline) and 15 (a bare "(ms)" token) only wait,
							// and 16 is skipped.
							if(currentSymbol.equals("0")){
								num=1;
							}else if(currentSymbol.equals("1")){
							    num=2;
						    }else if(currentSymbol.equals("2")){
							    num=3;
						    }else if(currentSymbol.equals("3")){
							    num=4;
						    }else if(currentSymbol.equals("4")){
							    num=5;
						    }else if(currentSymbol.equals("5")){
							    num=6;
						    }else if(currentSymbol.equals("6")){
							    num=7;
						    }else if(currentSymbol.equals("7")){
							    num=8;
						    }else if(currentSymbol.equals("8")){
							    num=9;
						    }else if(currentSymbol.equals("9")){
							    num=10;
						    }else if(currentSymbol.equals("*")){
							    num=11;		
						    }else if(currentSymbol.equals("#")){
							    num=12;
						    }else if(currentSymbol.equals("")||currentSymbol.equals(" ")){
							    num=13;
			    			}else if(currentSymbol.equals("\n")){
							    num=14;
						    }else if(currentSymbol.equals("(")){
							    num=15;
						    }else{
							    num=16;
						    }
						    //选中当前正在播放的数码
							message=Message.obtain();
							// Code 36 makes the handler reload mcode into the editor and select
							// [arg1,arg2].
							message.arg1=charOffset-code[i].length();
							message.arg2=charOffset;
							message.what=36;
							handler.sendMessage(message);
						    //储存停顿数据并延迟
						    if(i<code.length-1&&code[i+1].matches("\\([0-9]{1,}\\)")){
						    	duration="0";
						    }
						    if(num==13){
						    	try{
							    	// Each wait is a setting times the speed factor: a 300 ms
							    	// setting at 0.5X (factor 2) sleeps 600 ms. An interrupt from
							    	// a stop tap is swallowed here and the loop condition then
							    	// ends the run.
							    	Thread.sleep((int)((int)settingValues[0]*speed2[speedIndex]));
							    }catch(InterruptedException cc){}
						    }else if(num==14){
						    	try{
							    	Thread.sleep((int)((int)settingValues[1]*speed2[speedIndex]));
							    }catch(InterruptedException cc){}
						    }else if(num==16){}
						    else if(num==15){
						    	try{
							    	// A duration that does not parse skips the wait instead of
							    	// ending the thread.
							    	Thread.sleep((int)(Integer.parseInt(duration)*speed2[speedIndex]));
							    }catch(InterruptedException cc){
						    	}catch(NumberFormatException dd){}
						    }else{
						        SoundPlayUtils.play(num);
						    	try{
							    	if(duration==null)Thread.sleep((int)((int)settingValues[2]*speed2[speedIndex]));
							    	else Thread.sleep((int)(Integer.parseInt(duration)*speed2[speedIndex]));
							    }catch(InterruptedException cc){	
						    	}catch(NumberFormatException dd){}
						    }
						}
						//演奏完毕并置回按钮状态
						handler.sendEmptyMessage(2);
					}}else{
						handler.sendEmptyMessage(83);
						follow=BEGIN;
						Message message=Message.obtain();
						message.what=134;
						message.obj="对不起，无分割符模式下暂不支持自定义停顿";
						handler.sendMessage(message);
					}
			}else{
				//正在演奏时再按则停止演奏，并打断它正在等的音；它不再是当前的演奏线程，再按播放时也不会接着走
				err=456;
				Thread stopped=player;
				player=null;
				if(stopped!=null)stopped.interrupt();
				handler.sendEmptyMessage(2);
				follow=BEGIN;
			}
		}
	}
	@Override
	public boolean onLongClick(View v) {	 		
		settingsReader=new ini(this);
		settingValues=settingsReader.getIni();
		// Long presses use their own vibrate setting at index 11.
		if((boolean)settingValues[11]){
			Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		    vibrator.vibrate(30);
		}
		switch(v.getId()){
	        case R.id.loginLogin:
		        // A long press only starts playback when idle; stopping is left to a normal tap.
		        if(follow==BEGIN){
			        mmcode=edit.getText().toString();
			        err=0;
			        charOffset=0;
			        error=0;
			        //长演奏线程
			        PlayFromCursorThread cThread=new PlayFromCursorThread();
			        cThread.start();
		        }
		        break;
		    case R.id.mainSpeed:
		    	// A long press on the speed button resets it to 1.0X.
		    	speedIndex=3;
		    	speed.setText(speeds[speedIndex]+"X");
		}
	    //返回true表示长按事件已处理
		return true;
	}

	//长演奏线程
	class PlayFromCursorThread extends Thread {
		@Override
		public void run() {
			if(mmcode.length()==0){
				//如果code是空的就不走了
				Message message=Message.obtain();
				message.what=134;
				message.obj="请输入钢琴码";
				handler.sendMessage(message);
				return;
			}
			//把光标前的东西给codem
			codem=mmcode.substring(0,edit.getSelectionEnd());
			//把光标后到结尾给mcode作为code
			mcode=mmcode.substring(edit.getSelectionEnd());
			if(mcode.contains(",")){
			//	按逗号分割
				codem=mmcode.substring(0,codem.length()+mcode.indexOf(","));
			    mcode=mcode.substring(mcode.indexOf(","));
				code=mcode.split(",");
				splitMode=1;
			}else if(!mcode.contains("(")&&!mcode.contains(")")){
			//	那就把每个字拿出来
				code=mcode.split("");
				splitMode=0;
			}else{
				err=123;
			}
			if(err==123){
				handler.sendEmptyMessage(83);
				follow=BEGIN;
				Message message=Message.obtain();
				message.what=134;
				message.obj="对不起，无分割符模式下暂不支持自定义停顿";
				handler.sendMessage(message);
			}else{
				//把所有数码检查一遍
				for(int i=0;i<code.length;i++){
					if(code[i].matches("([0-9]||\n||\\*||\\#|||| )(\\([0-9]{1,}\\)){0,1}")){
						
					}else{
						error++;
					}	
				}
			//	如果有一个不是数码的就不走了
				if(error>0){
					Message message=Message.obtain();
					message.what=134;
					message.obj="格式错误";
					handler.sendMessage(message);
					handler.sendEmptyMessage(83);
					follow=BEGIN;
				}else{
				//	都是数码就走
					Message message=Message.obtain();
					message.what=134;
					message.obj="格式正确";
					handler.sendMessage(message);
				//	调到按钮状态图
					handler.sendEmptyMessage(1424);
					player=this;
					follow=STOP;
					handler.sendEmptyMessage(STOP);
				//  按数码播放
					for (int i=0;(i<code.length)&&(err!=456)&&(player==this);i++)
					{
					    charOffset=charOffset+splitMode+code[i].length();
						if(i==0){
							charOffset=charOffset-splitMode;
						} 
					   	if(code[i].contains("(")&&code[i].contains(")")){
							currentSymbol=code[i].substring(0,1);
							duration=code[i].substring(1).replace("(", "").replace(")", "");
				    	}else{
							currentSymbol=code[i];
							duration=null;
				    	}
						if(currentSymbol.equals("0")){
							num=1;
						}else if(currentSymbol.equals("1")){
							num=2;
						}else if(currentSymbol.equals("2")){
							num=3;
						}else if(currentSymbol.equals("3")){
							num=4;
						}else if(currentSymbol.equals("4")){
							num=5;
						}else if(currentSymbol.equals("5")){
							num=6;
						}else if(currentSymbol.equals("6")){
							num=7;
						}else if(currentSymbol.equals("7")){
							num=8;
						}else if(currentSymbol.equals("8")){
							num=9;
						}else if(currentSymbol.equals("9")){
							num=10;
						}else if(currentSymbol.equals("*")){
							num=11;		
						}else if(currentSymbol.equals("#")){
							num=12;
						}else if(currentSymbol.equals("")||currentSymbol.equals(" ")){
							num=13;
						}else if(currentSymbol.equals("\n")){
							num=14;
						}else if(currentSymbol.equals("(")){
							num=15;
						}else{
							num=16;
						}
				    	//高亮
						message=Message.obtain();
						// Offsets are shifted by codem's length so the selection lands in the full
						// text; in the trace above "3" is selected at [4,5].
						message.arg1=codem.length()+charOffset-code[i].length();
						message.arg2=codem.length()+charOffset;
						// Code 37 reloads the full text mmcode, not the cut-down mcode, before
						// selecting.
						message.what=37;
						handler.sendMessage(message);
						//储存停顿数据并延迟
						if(i<code.length-1&&code[i+1].matches("\\([0-9]{1,}\\)")){
							duration="0";
						}
						if(num==13){
							try{
								Thread.sleep((int)((int)settingValues[0]*speed2[speedIndex]));
							}catch(InterruptedException cc){}
						}
						else if(num==14){
							try{
							  	Thread.sleep((int)((int)settingValues[1]*speed2[speedIndex]));
				  			}catch(InterruptedException cc){}
						}
						else if(num==16){}
						else if(num==15){
							try{
								Thread.sleep((int)(Integer.parseInt(duration)*speed2[speedIndex]));
							}catch(InterruptedException cc){
							}catch(NumberFormatException dd){}
						}else{
							SoundPlayUtils.play(num);
							try{
								if(duration==null)Thread.sleep((int)((int)settingValues[2]*speed2[speedIndex]));
								else Thread.sleep((int)(Integer.parseInt(duration)*speed2[speedIndex]));
							}catch(InterruptedException cc){
			    			}catch(NumberFormatException dd){}
						}
					}		
					handler.sendEmptyMessage(2);	
				}
			}
		}
	}
	/**
	 * Created in a field initializer while the activity is built, so messages run on the main
	 * thread and can touch views.
	 */
	class MessageHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				test.setImageResource(R.drawable.stop);
				follow=STOP;
			}else if(msg.what==2){
				test.setImageResource(R.drawable.begin);
				follow=BEGIN;
				edit.setSelection(0);
			}else if(msg.what==36&&msg.arg1!=-1&&msg.arg2!=-1){
				// setText resets the selection, so the selection has to be set after it.
				edit.setText(mcode);
				edit.setSelection(msg.arg1,msg.arg2);
			}else if(msg.what==37&&msg.arg1!=-1&&msg.arg2!=-1){
				edit.setText(mmcode);
				edit.setSelection(msg.arg1,msg.arg2);
			}else if(msg.what==134){
				Toast.makeText(MainActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
			}else if(msg.what==STOP){
				
			}else if(msg.what==83){
				test.setImageResource(R.drawable.begin);
			}else if(msg.what==1424){
				test.setImageResource(R.drawable.stop);
			}
		
		}
		
	}
	//处理演奏线程发来的消息
	public Handler handler=new MessageHandler();
	@Override
	public void onBackPressed() 
	{
	 	// Built in the same form as the saved file, so an unchanged editor compares equal and the
	 	// activity simply closes.
	 	String text="/*"+Summary+"*/"+edit.getText().toString();
		Bundle extras=getIntent().getExtras();
		String old=tool.ReadString(this,tool.ProjectFile+extras.getString("name")+".cpc");
		if(old.equals(text)==false){
			Dialog dialog=new Dialog(this);
			dialog.setContentView(R.layout.choose);
			WindowManager.LayoutParams params=dialog.getWindow().getAttributes();  
			params.gravity=Gravity.BOTTOM;
			params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width=ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(params);
			dialog.getWindow().setBackgroundDrawable(null);
			dialog.show();
			slide.slideToUp(dialog.getWindow().findViewById(R.id.chooseLinear));
			TextView cancel=dialog.getWindow().findViewById(R.id.chooseC);
			TextView confirm=dialog.getWindow().findViewById(R.id.chooseP);
			TextView text1=dialog.getWindow().findViewById(R.id.chooseText);
			text1.setText("是否保存更改？");
			// Cancel closes without saving; confirm saves and then closes.
			cancel.setOnClickListener(new CancelClickListener(dialog));
			confirm.setOnClickListener(new SaveAndExitClickListener(text,dialog));
		}else{
			finish();
		}
	}
	/**
	 * Saves the text captured when back was pressed, then closes the dialog and the activity
	 * whether or not the write succeeded.
	 */
	class SaveAndExitClickListener implements OnClickListener{
		private final String text;
		private final Dialog dialog;
		SaveAndExitClickListener(String text,Dialog dialog){
			this.text=text;
			this.dialog=dialog;
		}
		@Override
		public void onClick(View v) {
			try {
					tool.writeFile(text,tool.ProjectFile+name+".cpc");
					Toast.makeText(MainActivity.this,"保存成功",Toast.LENGTH_SHORT).show();
				} catch (IOException e1) {
					Toast.makeText(MainActivity.this,"保存失败",Toast.LENGTH_SHORT).show();
				}
			dialog.cancel();
			finish();
		}
		
		}

	/**
	 * Discards the changes: closes the dialog and the activity without writing.
	 */
	class CancelClickListener implements OnClickListener{
		private final Dialog dialog;
		CancelClickListener(Dialog dialog){
			this.dialog=dialog;
		}
		@Override
		public void onClick(View v) {
			dialog.cancel();
			finish();
		}
		
		}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Makes a running play loop stop at its next err check; a sleep already in progress is not
		// interrupted.
		err=456;
	}
}
