/*
 * Offers a share dialog for one titled link and sends it by email, SMS, Twitter, Facebook or any
 * app that takes a send intent, building every message from the title, url and description fields
 * plus a ShareOptions. Twitter sharing is asynchronous: shortenURLAsync starts
 * ShareShorteningAsync, which shows the wait dialog, runs shortenURLSync in the background and
 * passes the short link to a ShortenEvent that builds the tweet and tries installed clients before
 * a browser. attachImage, used by MMS and "Other", puts a preview file or a cached thumbnail into
 * EXTRA_STREAM. destroy dismisses the dialog and cancels a running shortening, so it belongs with
 * the owner's teardown.
 */
package com.sellevik.android.helper;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

public class ShareHelper {

	/**
	 * Each tag is cut at the first of these characters found after its first position, before it
	 * becomes a hashtag.
	 */
	final static String [] toRemove = {"(", ")", "-", "*", ",", "#", "&", "+", "."};
	/**
	 * Length reserved for the short link inside the 140-character tweet budget.
	 */
	final static int SIZE_URL = 22; 
	final static int SIZE_STATIC = 4; //.. + the spaces
	/**
	 * The constructor does not set phone; shareSMS passes it as is, and null means no recipient
	 * address.
	 */
	public String title;
	public String url;
	public String description;
	public String phone;
	Context context;
	/**
	 * Set by showPleaseWaitDialog and dismissed by onPostExecute or destroy.
	 */
	AlertDialog pleaseWaitDialog;
	/**
	 * Holds the latest shortening task so destroy can cancel it; each shortenURLAsync call
	 * replaces it.
	 */
	ShareShorteningAsync ssa; 
	ShareOptions opts;
    
    public ShareHelper(Context ctx, String title, String url, String description, ShareOptions opts) {
   		context = ctx;
   		this.title=title;
   		this.url=url;
   		this.description=description;
   		this.opts = opts; 
   		
    }
    
    public void destroy() {
    	if(pleaseWaitDialog!=null) pleaseWaitDialog.dismiss();
    	if(ssa!=null) ssa.cancel(true);
    }
    
	/**
	 * The url and the title are URL-encoded and sent as the u and t query parameters of the mobile
	 * sharer page.
	 */
	public String getShareFacebookUrl() {
			StringBuilder url = new StringBuilder("http://m.facebook.com/sharer.php?u=");
			url.append(URLEncoder.encode(this.url)).append("&t=").append(URLEncoder.encode(title));
			return url.toString();
	}
	
	public void shareFacebook() {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getShareFacebookUrl())));
	}

	/**
	 * Blocking network call, run here only from ShareShorteningAsync.doInBackground; it switches
	 * the static BitlyAndroid service to JMP for every user of that class, uses the first two
	 * credential entries, and throws instead of returning null when shortening fails.
	 */
	public String shortenURLSync() throws JSONException, IOException  {
   		
   		BitlyAndroid.service=BitlyAndroid.BitlyService.JMP;
   		String bc[] =  opts.getBitlyCredentials();
   		BitlyAndroid bitly = new BitlyAndroid(bc[0], bc[1]);
   		BitlyAndroid.BitlyReply reply = bitly.getBitlyReply(url);
   		return reply.getShortUrl();
	}
	
	public void shortenURLAsync(ShortenEvent ev) {
	      ssa = new ShareShorteningAsync(ev);
	      ssa.execute();
	}

	
	/**
	 * Hashtags are appended first until the buffer passes stopAt, so longer titles leave fewer
	 * tags: over 80 chars allows 10, over 60 allows 20, else 50. Example tag "rock & roll (live)":
	 * "(" at 12 cuts to "rock & roll ", "&" at 5 cuts to "rock ", and capitalising words gives
	 * "#Rock ".
	 */
	public String createTwitterMessage(String shortURL) {
			StringBuilder msg = new StringBuilder(255);
			int stopAt = 50;
			String [] tags = opts.getTags();
			
			if(title.length()>80) stopAt=10;
			else if(title.length()>60) stopAt=20;
				
			if(tags!=null) {
				for (String tag : tags) {
					for (String tmp : toRemove) {
						int i = tag.indexOf(tmp);
						if(i>0) {
							tag = tag.substring(0,i);
						}
					}
					String[] words = tag.split(" ");
					String t=""; 
					for (String word : words) {
						if(word.length()>0) {
							t += word.substring(0,1).toUpperCase();
							if(word.length()>1) t+= word.toLowerCase().substring(1, word.length());
						}
					}
					// Tags that reduce to nothing, such as ones starting with a listed character
					// followed only by it, add no "#".
					if(!"".equals(t)) msg.append("#").append(t).append(" ");
					if(msg.length()>stopAt) break;
				}
			}
				msg.append(opts.getSignature());
			// Example: "#Rock " plus a 10-char signature gives 16, so avail = 140 - 16 - 22 - 4 =
			// 98 and a 120-char title becomes its first 98 chars plus "...".
			int avail = 140 - msg.length() - SIZE_URL - SIZE_STATIC;
			String sTitle = title;
			// When tags and signature pass about 114 chars no room is left, and the title is cut
			// to "..." alone.
			if(avail<title.length()) sTitle = title.substring(0, Math.max(avail, 0)) + "...";
			// Title and link go in front of the tags already built, giving "title (link) #Tags
			// signature".
			msg.insert(0, sTitle+" ("+shortURL+") ");
			return msg.toString();
	}
	public void shareTwitter() {
		shortenURLAsync(new ShortenEvent() {
			public void onFinish(String shortenedURL) {
				String msg = createTwitterMessage(shortenedURL);
				shareTwitterMessage(context, msg);
			}
			
			// Nothing to do here, since onPostExecute has already shown the error toast.
			public void onError() {}
		});
	}

	/**
	 * Tries targets in turn and stops at the first one started, with flag recording success: the
	 * native client's post activity, then two third-party clients by their custom actions, then
	 * the web status page.
	 */
	public void shareTwitterMessage(Context ctx, String msg) {
		boolean flag = false;

		if(!flag) {
			flag = false;
			try {
				// NATIVE TWITTER ANDROID
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.setType("text/plain");	
				PackageManager pm = ctx.getPackageManager();
	
			
				// Lists installed handlers of a plain-text send; the native client is only
				// launched, by explicit component, when one of them is the named post activity.
				List<ResolveInfo> list = pm.queryIntentActivities( intent, 0);
				int len = list.size();
				for(int i=0;i<len;i++) {
					ResolveInfo ri = list.get(i);
					if("com.twitter.android.PostActivity".equals(ri.activityInfo.name)) {
						ComponentName name=new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
						Intent in = new Intent(android.content.Intent.ACTION_SEND);
						in.addCategory(Intent.CATEGORY_LAUNCHER);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						in.setComponent(name);
						in.putExtra(Intent.EXTRA_TEXT, msg);
						ctx.startActivity(in);
						flag=true;
						break;
					}
				}
			} catch (android.content.ActivityNotFoundException ex) {
				Log.i("craigsnotifica", "no twitter native", ex);
			}
		}
		//TwiDroidPro - Lite
		if(!flag) {
			flag=true;
			// startActivity throws ActivityNotFoundException when no app handles this action,
			// which resets flag so the next target is tried.
			Intent intent = new Intent("com.twidroidpro.SendTweet");
			intent.putExtra("com.twidroidpro.extra.MESSAGE", msg);
			intent.setType("application/twitter");
			try {
		    	ctx.startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex) {
				Log.i("craigsnotifica", "no twidroidpro");
				flag=false;
			}
		}
		//TwiDroid
		if(!flag) {
			flag=true;
			Intent intent = new Intent("com.twidroid.SendTweet");
			intent.putExtra("com.twidroid.extra.MESSAGE", msg);
			intent.setType("application/twitter");
			try {
				ctx.startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex) {
				flag=false;
				Log.i("craigsnotifica", "no twidroid");
			}
		}
		
		
		
		if(!flag) { //WEB BROWSER
				String URL = "http://twitter.com/home/?status=" + URLEncoder.encode(msg)+"&source=recipeshare.example";
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
		}
	}

	/**
	 * Returns true only when EXTRA_STREAM was set. It prefers an existing preview temp file;
	 * otherwise it writes the cached thumbnail as a quality-98 JPEG to the upload temp file, which
	 * needs mounted external storage. A null temp file returns false without trying the cache, and
	 * any exception is logged and gives false.
	 */
	public boolean attachImage(Intent i) {
		try {
			try {
				File f  = opts.getPreviewTempFile();
				if(f==null) return false;
				if(f.exists()) {
					Log.w("craigsnotifica", "using existing preview image on "+url );
					Uri uri = Uri.fromFile(f);
					i.putExtra(Intent.EXTRA_STREAM, uri);
					return true;
				} else {
					Log.w("craigsnotifica", "preview image didn't existed: "+url);
				}
			} catch (Exception e) {
				Log.w("craigsnotifica", "share link didn't existed in file system");
			}
			String imgUrl = opts.getPreviewImageUrl();
			if(imgUrl==null) return false;
			// The cache holds soft references whose bitmaps may already be collected, hence the
			// chain of null checks.
			SoftReference<ThumbLoader.FastBitmapDrawable> fbd = ThumbLoader.cache.get(imgUrl);
			if(fbd!=null && fbd.get()!=null && fbd.get().getBitmap()!=null ) {
				Bitmap image = fbd.get().getBitmap();
				if(image!=null) {
					String extStorageState = android.os.Environment.getExternalStorageState();
					
					if(android.os.Environment.MEDIA_MOUNTED.equals(extStorageState)) {
						File dataFile = SdcardUtils.getUploadTmpFile(); 
					   	if(!dataFile.exists()) dataFile.createNewFile();
					    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dataFile),8192);
					    image.compress(Bitmap.CompressFormat.JPEG, 98, bos);
					    bos.flush();
				    	bos.close();    
				    	String absPath = "file://"+dataFile.getAbsoluteFile();
				    	Dbg.debug("======= "+absPath);
				    	// put the pic in the extras
						i.putExtra(Intent.EXTRA_STREAM, Uri.parse(absPath));
						return true;
					}
					
				}
				Log.d("craigsnotifica", "no image to share");
			}
		} catch(Exception t) {
			Log.e("craigsnotifica", "error loading attachment image", t);
		}
		return false;
	}
	/**
	 * HTML body: description, a blank line, a link whose text is the url, then another blank line
	 * and the signature when options supply one.
	 */
	public void shareEmail() {
		String sign = "<br/><br/>";
		if(opts!=null && opts.getSignature()!=null) sign+=opts.getSignature();
		 ShareHelper.shareEmail(context, title, description+"<br/><br/><a href=\""+url+"\">"+url+"</a>"+sign, true);
	}
	/**
	 * With isHTML the body is parsed by Html.fromHtml into styled text; otherwise it is sent as
	 * given. Failures, including no matching app, are only logged.
	 */
	public static void shareEmail(Context ctx, String subject, String body, boolean isHTML) {
		CharSequence text = body;
		try {
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			if(isHTML) emailIntent.setType("text/html");
			else emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, isHTML?Html.fromHtml(body):text);
			
			ctx.startActivity(Intent.createChooser(emailIntent, "Email:"));
		} catch(Exception t) {
			Log.e("craigsnotifica", "Error while pressing a menu option", t);
		}
	}
	
	/**
	 * Body is title, "\n~ ", description, then "\n\nRead on:\n" and the url, capped at 250 chars.
	 * Example: a 40-char url makes the link part 51 chars, so lengthLimit = 250 - 51 - 3 = 196 and
	 * longer text becomes 196 chars plus "...", exactly 250 in all.
	 */
	public void startMmsIntent(Context ctx) {
		
		Intent i = new Intent(Intent.ACTION_SEND);
		
		attachImage(i);
		
		//hard-limit the size of an MMS message. 
		int maxMMSLength = 250;
		
		String optionalSubject = title;
		
		StringBuilder sbBody = new StringBuilder();
		
		//title and description, truncated to the space left by the link part.
		String smsContentStr = new StringBuilder(String.valueOf(title)).append("\n~ ").append(description).toString();
		
		sbBody.append("\n\n");
		sbBody.append("Read on:\n").append(url);
		// Room left for title and description, less 3 for the appended "...".
		int lengthLimit = maxMMSLength -sbBody.length() - 3;
		if(smsContentStr!=null && smsContentStr.length()>(lengthLimit)){
			smsContentStr = smsContentStr.substring(0,lengthLimit) +"...";
		}
		
		// put the subject before the body.
		sbBody.insert(0, smsContentStr);
		
		i.putExtra(Intent.EXTRA_TITLE, title);
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra("sms_body", sbBody.toString() );
		i.setType("image/png");
		
		ctx.startActivity( Intent.createChooser(i, "Select MMS application"));
		
		
	}

	/**
	 * With an image attached, title, text and sms_body all become "title on url"; without one, the
	 * text extra is the bare url and title and sms_body are the title.
	 */
	public void shareOther() {
		Intent i = new Intent(Intent.ACTION_SEND);	
		String msg = title;
		String msgAlt = url;
		// put the pic in the extras
		if(attachImage(i)) {
			i.setType("image/png");
			msgAlt=msg = msg+" on "+url;
		} else {
			i.setType("text/plain");
		}

		// put the text in the extras
		i.putExtra(Intent.EXTRA_TITLE, msg);
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, msgAlt);
		i.putExtra("sms_body", msg);
		// start the app chosen
		context.startActivity(Intent.createChooser(i, "Select Application"));
	}
	public void shareSMS() {
		String txt=title+"\n\n"+url;
		ShareHelper.shareSMS(context, txt, phone);
	}
	/**
	 * A VIEW intent with the mms-sms directory type opens the messaging app with the body
	 * prefilled; the address extra is added only when a phone is given.
	 */
	public static void shareSMS(Context ctx, String text, String phone) {
		try {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			    if(phone!=null) {
				    sendIntent.putExtra("address", phone);
			    }
			    sendIntent.putExtra("sms_body", text); 
			            
			    sendIntent.setType("vnd.android-dir/mms-sms");
			    ctx.startActivity(sendIntent);
		} catch(Exception t) {
			Log.e("craigsnotifica", "Error while sharing SMS:", t);
		}
	}
	
	/**
	 * ProgressDialog.show already displays the indeterminate dialog; the field keeps it for later
	 * dismissal.
	 */
	public void showPleaseWaitDialog(String title, String msg) {
	 	pleaseWaitDialog = android.app.ProgressDialog.show(context, title, msg,true);
        pleaseWaitDialog.show();
    }
 
	/**
	 * Item positions map to the array order in the switch. "Other" first clears the previous
	 * upload temp file, since attachImage may write a fresh one.
	 */
	public void share(final GAHelper ga) {
        AlertDialog di = new AlertDialog.Builder(context).setItems(
        		new String [] {"Email","SMS","Twitter","Facebook","Other"}, 
        		new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog,int which) {
		        		switch(which) {
			        		case 0: shareEmail(); ga.trackClick("share-email"); break;
			        		case 1: shareSMS(); ga.trackClick("share-sms");break;
			        		case 2: ga.trackClick("share-twitter");shareTwitter(); break;
			        		case 3: ga.trackClick("share-facebook");shareFacebook(); break;
			        		case 4: 
			        			ga.trackClick("share-other");
			        			SdcardUtils.cleanupOldUploadTmpFile();
			        			shareOther(); 
			        			break;
		        		}
		        	}
        	}
        )
        .setTitle("Share..").create();
		di.show();
	}
	/**
	 * doInBackground returns null on success and keeps the short link in the result field; a
	 * non-null return is an error text shown as a toast. In onPostExecute the parameter shadows
	 * that field, so this.result is the link.
	 */
	class ShareShorteningAsync extends MyAsyncTask<String, String, String> {
		String result;
		 ShortenEvent shortenEvent;
		 public ShareShorteningAsync(ShortenEvent se) {
			 this.shortenEvent = se;
		 }
		 protected void onPreExecute() {
			showPleaseWaitDialog("Shortening url", "Please, wait..");
		 }
		 protected String doInBackground(String... params) {
	       try {
	    	   result = shortenURLSync();
	    	  
	       } catch(Exception t) {
	    	   Log.e("craigsnotifica", "error shortening for "+url, t);
	    	   return "Error sharing";
	       } 
	    	   
	       return null;
	    }
	    protected void onPostExecute(String result) {
	    	if(pleaseWaitDialog!=null && pleaseWaitDialog.isShowing()) pleaseWaitDialog.dismiss();
    		if(result!=null) {
    			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
    			shortenEvent.onError();
    		} else {
    			Dbg.debug("Shortening endeded: "+this.result);
    			shortenEvent.onFinish(this.result);
    		}
	    }
	}
	/**
	 * Both callbacks are called from ShareShorteningAsync.onPostExecute after the wait dialog is
	 * dismissed.
	 */
	interface ShortenEvent {
		public void onFinish(String shortenedURL);
		public void onError();
	}
	/**
	 * Supplies the per-share data: signature and tags for messages, two bitly credentials, and the
	 * preview image as a temp file or a thumbnail cache key.
	 */
	public interface ShareOptions {
		// SHARED / TWITTER
		public String getSignature();
		public String [] getTags();
		public String [] getBitlyCredentials();
		
		public String getPreviewImageUrl();
		public File getPreviewTempFile();
		
	}
}
