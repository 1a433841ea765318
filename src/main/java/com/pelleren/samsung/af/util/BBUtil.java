/*
 * Collects static helpers used across the app: lenient string-to-number and date conversions that
 * fall back to 0, an empty string or null instead of throwing, relative-time and short-number
 * text, distance math, dp/pixel conversion, and touch-gesture checks. The gesture checks keep the
 * ACTION_DOWN point in static fields, so the DOWN and UP of one gesture must both reach the same
 * kind of check, in order and on one thread. registerGCM and unRegisterGCM sync the push
 * registration id into UserLogin and then call callUpdateDeviceNoti. That method posts the id, OS
 * version, notification switch and Android ID (read through DeviceHelper) to the web API, and
 * GetUpdateDeviceListener reports any failure. createRoundedCornerBitmap is the only instance
 * method.
 */
package com.pelleren.samsung.af.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.SamsungAfrica;
import com.pelleren.samsung.af.UserLogin;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BBUtil
{
	/**
	 * Milliseconds in one minute; diffMinutes divides a millisecond gap by it to get whole
	 * minutes.
	 */
	public static final long MINUTES = 60 * 1000;
	/**
	 * Milliseconds in one day (86,400,000); the product fits in an int before it is widened to
	 * long, and daysBetweenDates divides by it.
	 */
	public static final long DAY = 24 * 60 * 60 * 1000;
	/**
	 * Start and end points for IsSlideToLeft, IsSlideToLeftOLD and IsSlideToDown. One ACTION_DOWN
	 * stores the start, and the next ACTION_UP of any of them measures against it.
	 */
	private static float x1 = 0;
	private static float y1 =0;
	private static float x2;
	private static float y2;
	/**
	 * Kept apart from x1/y1 so that IsClick and the swipe checks can watch the same gesture
	 * without overwriting each other's start point.
	 */
	private static float clickX1 = 0;
	private static float clickY1 =0;
	private static float clickX2;
	private static float clickY2;
	
    public static Double CTypeDouble(String result)
    {
        Double data = (double) 0;
        try {
        	// The "0" prefix makes an empty string parse as 0 and leaves plain digits unchanged
        	// ("12.5" becomes "012.5", which is 12.5). A null becomes "0null" and a leading minus
        	// becomes "0-5"; both throw and leave the default 0.
        	data = Double.parseDouble("0" + result);
        } catch (Exception ex) {

		}
        return data;
    }
    
    public static Integer CTypeInteger(String result)
    {
        Integer data = 0;
        try {
        	// Same rule as CTypeDouble: "42" becomes "042", which is 42, and an empty string gives
        	// 0. Null, negative or out-of-int-range input throws and returns 0.
        	data = Integer.parseInt("0" + result);
        } catch (Exception ex) {

		}
        return data;
    }
    
    public static Long CTypeLong(String result)
    {
        Long data = (long) 0;
        // Same "0" prefix rule as CTypeDouble, with the long range as the limit.
        try {
        	data = Long.parseLong("0" + result);
        } catch (Exception ex) {

		}
        return data;
    }
    
    public static float CTypeFloat(String result)
    {
        float data = 0;
        try {
            data = Float.parseFloat("0" + result);
        } catch (Exception ex) {

		}
        return data;
    }
    
    public static boolean CtypeBoolean(String result)
    {
    	boolean data = false;
    	try {
    		// Boolean.parseBoolean does not throw; it is true only for "true" in any letter case
    		// and false for null or any other text.
    		data = Boolean.parseBoolean(result);
    	} catch (Exception ex) {

		}
        return data;
    }
    
    public static String CtypeString(Object result)
    {
    	String data = "";
        try {
        	// String.valueOf(Object) turns null into the text "null", not into an empty string.
        	data = String.valueOf(result);
        } catch (Exception ex) {

		}
        return data;
    }
    
    
    /**
     * Returns a new ARGB_8888 bitmap the size of source, with its corners cut to radius pixels;
     * source itself is only read.
     */
    public Bitmap createRoundedCornerBitmap(float pixels, Bitmap source)
    {
       int w = source.getWidth();
       int h = source.getHeight();
       Bitmap output = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
       Canvas canvas = new Canvas(output);
       final int color = 0xff000000;
       final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
       final RectF rectF = new RectF(0, 0, w, h);
       paint.setColor(color);
       // The opaque rounded rectangle is a mask. With SRC_IN set next, drawBitmap keeps source
       // pixels only where this shape was painted, so the corners stay transparent.
       canvas.drawRoundRect(rectF, pixels, pixels, paint);
       paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
       canvas.drawBitmap(source, 0, 0, paint);
       paint.setXfermode(null);
       return output;
    }
    
    /**
     * Reparses dateString with parseFormatDate and writes it out with formatDate. Both use
     * SimpleDateFormat in the device's default locale and time zone.
     */
    public static String CtypeDateStringToString(String dateString, String parseFormatDate, String formatDate)
    {
    	String dataTime = "";
    	try
    	{
    		if(parseFormatDate == "")
    		{
    			parseFormatDate = "yyyy-MM-dd'T'HH:mm:ss";
    		}

    		if(formatDate == "")
    		{
    			formatDate = "dd/MM/yyyy HH:mm";
    		}

    		// A ten-character input is treated as a bare year-month-day value. Both formats are
    		// overridden, even ones the caller passed in, so the output shows day, short month
    		// name and year with no time.
    		if(dateString.length() == 10)
    		{
    			parseFormatDate = "yyyy-MM-dd";
    			formatDate = "dd MMM yyyy";    			
    		}

    		//Create a SimpleDateFormat for parsing the input
    		SimpleDateFormat sdf = new SimpleDateFormat(parseFormatDate);
    		   
    		//Create a new SimpleDateFormat with your own format
    		DateFormat df = new SimpleDateFormat(formatDate);
    		    
    		//Parse the string into Date object
    		Date date = sdf.parse(dateString);
    		    
    		//Get the date as a String with the new format
    		dataTime = df.format(date);
    	}
    	catch (Exception ex)
    	{

    	}
    	// Any parse failure, a null dateString among them, returns the empty string.
    	return dataTime;
    }
    
    public static String GetTimeCurrentString()
    {  	
    	Date date = new Date();
    	
    	// The deprecated Date getters read the fields in the default time zone. %02d pads each one
    	// to two digits, so 9:05:03 prints as "09:05:03".
    	return String.format("%02d", date.getHours()) + ":"
    			+ String.format("%02d", date.getMinutes()) + ":"
    			+ String.format("%02d", date.getSeconds());
    }
    
    public static Date GetDateFromString(String dateString)
    {
    	Date sDate = null;
    	try
    	{
    		String formatDate = "yyyy-MM-dd'T'HH:mm:ss";
    		
    		// A length of 10 selects the date-only pattern. Any other length uses the pattern with
    		// a literal T between the date and the time.
    		if(dateString.length() == 10)
    		{
    			formatDate = "yyyy-MM-dd";
    		}
    		
    		//Create a new SimpleDateFormat with your own format
    		java.text.SimpleDateFormat  sdf = new java.text.SimpleDateFormat(formatDate);
    		
    		sDate = sdf.parse(dateString);
    	}
    	catch (Exception ex)
    	{
    		LogUtil.LogE("MyLog", "ERROR=" + ex.getMessage());
    	}
    	// Returns null when parsing fails or dateString is null; the failure is logged, not
    	// thrown.
    	return sDate;
    }
    
    public static int daysBetweenDates(Date d1, Date d2)
    {
        // Integer division truncates toward zero, so a 36-hour gap gives 1 and a -36-hour gap
        // gives -1. The result is positive when d1 is later than d2.
        return (int)((d1.getTime()-d2.getTime()) / DAY);
    }


    public static int daysBetweenDates(String pD1, String pD2)
    { 

    	// Both strings must parse. A null from GetDateFromString makes getTime below throw a
    	// NullPointerException.
    	Date d1 = GetDateFromString(pD1);
    	Date d2 = GetDateFromString(pD2);
    	
    	return  (int)((d1.getTime()-d2.getTime()) / DAY);
    }

    public static long diffMinutes(Date d1, Date d2) {
        
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);
        
        // Calendar returns the same epoch milliseconds as Date.getTime. Long division truncates,
        // so a 119-second gap counts as 1 minute.
        return (cal1.getTimeInMillis() - cal2.getTimeInMillis())/MINUTES;
    }
    
    public static long diffMinutes(String pD1, String pD2)
    { 
    	// Same parsing rule and null precondition as daysBetweenDates(String, String).
    	Date d1 = GetDateFromString(pD1);
    	Date d2 = GetDateFromString(pD2);
    	
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);
        
        return (cal1.getTimeInMillis() - cal2.getTimeInMillis())/MINUTES;
    }

    /**
     * Returns true only on the ACTION_UP of a gesture whose horizontal movement is larger than its
     * vertical movement and points left. Every other event, ACTION_DOWN and ACTION_MOVE included,
     * returns false. Unlike IsSlideToLeft, it asks for no minimum margin.
     */
    public static boolean IsSlideToLeftOLD(View v, MotionEvent event) 
    {
    	float x2;
    	float y2;
    	boolean result = false;
        String direction = "";
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN: 
            // This start point is shared with IsSlideToLeft and IsSlideToDown, so an ACTION_DOWN
            // seen by any of them is what the next ACTION_UP measures from.
            x1 = event.getX();
            y1 = event.getY();
            break;
        
        case MotionEvent.ACTION_UP: 
            x2 = event.getX();
            y2 = event.getY();

            float dx = x2-x1;
            float dy = y2-y1;
            // Use dx and dy to determine the direction...    
            if(Math.abs(dx) > Math.abs(dy)) 
            {
                if (dx>0) 
                {
                	direction = "right";
                }
                else 
                {
                	direction = "left";
                }
            } 
            else 
            {
                if (dy > 0) 
                {
                	direction = "down";
                }
                else 
                {
                	direction = "up";
                }
            }
            break;
        }

        if(direction.equals("left"))
		{
			result = true;
		}
    	return result;
    }
    
    
    /**
     * Like IsSlideToLeftOLD, but a leftward swipe must also beat the vertical movement by more
     * than AppSetting.gIntDifferenceInXMoreThanInY pixels. Rightward, upward and downward swipes
     * are classified but never return true.
     */
    public static boolean IsSlideToLeft(View v, MotionEvent event) 
    {
        String direction = "";
        boolean result = false;
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN: 
            x1 = event.getX();
            y1 = event.getY();
            break;
        
        case MotionEvent.ACTION_UP: 
            x2 = event.getX();
            y2 = event.getY();

            float differenceInX = x2 - x1;
            float differenceInY = y2 - y1;
            
            // Equal magnitudes fall through to the vertical branch, so an exact diagonal or a
            // zero-length move never counts as left.
            if(Math.abs(differenceInX) > Math.abs(differenceInY))
            {
            	if (differenceInX > 0)
                {
            		direction = "right";
                }
                else
                {
                	LogUtil.LogI("BBUtil_IsSlideToLeft", "(Math.abs(differenceInX) - Math.abs(differenceInY)) " + (Math.abs(differenceInX) - Math.abs(differenceInY)));
                	// Example: down at (300,100) and up at (100,140) gives dx = -200 and dy = 40.
                	// The margin is 200 - 40 = 160, so the swipe counts as left only if the
                	// setting is below 160.
                	if((Math.abs(differenceInX) - Math.abs(differenceInY)) > AppSetting.gIntDifferenceInXMoreThanInY)
                	{
                		direction = "left";
                	}
                	else
                	{
                		direction = "";
                	}
                }
            }
            else
            {
                if (differenceInY > 0)
                {
                	direction = "down";
                }
                else
                {
                	direction = "up";	
                }
            }
            
            LogUtil.LogI("BBUtil_MotionEvent", "direction_IsSlideToLeft " + direction);
            LogUtil.LogI("BBUtil_MotionEvent", "direction_IsSlideToLeft_InX " + differenceInX);
            LogUtil.LogI("BBUtil_MotionEvent", "direction_IsSlideToLeft_InY " + differenceInY);
            
            break;
        }

        if(direction.equals("left"))
		{
			result = true;
		}
    	return result;
    }
    
    /**
     * Returns true on ACTION_UP when the finger ends at least 30 pixels below the last stored
     * ACTION_DOWN, whatever the horizontal movement. For example, y moving from 200 to 235 is 35
     * and counts, while 200 to 225 is 25 and does not.
     */
    public static boolean IsSlideToDown(View v, MotionEvent event) 
    {
        boolean result = false;
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN: 
            x1 = event.getX();
            y1 = event.getY();
            break;
            
        case MotionEvent.ACTION_UP: 
            x2 = event.getX();
            y2 = event.getY();
            
            float differenceInY = y2 - y1;
            
            if(differenceInY >= 30)
            {
            	result = true;
            }
            
            break;
        }
    	return result;
    }
    
    /**
     * Uses its own start fields and returns true on an ACTION_UP that is classified "up".
     */
    public static boolean IsClick(View v, MotionEvent event) 
    {
        String direction = "";
        boolean result = false;
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            clickX1 = event.getX();
            clickY1 = event.getY();
            break;
        
        case MotionEvent.ACTION_UP:
            clickX2 = event.getX();
            clickY2 = event.getY();

            float differenceInX = clickX2-clickX1;
            float differenceInY = clickY2-clickY1;
            
            // A tap with no movement has dx = dy = 0. Equal magnitudes take the vertical branch,
            // and dy = 0 is not greater than 0, so it is classed "up" and counts as a click. Any
            // mainly upward drag counts as well.
            if(Math.abs(differenceInX) > Math.abs(differenceInY)) 
            {
                if (differenceInX > 0)
                {
                	direction = "right";
                }
                else 
                {
                	direction = "left";
                }
            }
            else 
            {
                if (differenceInY > 0) 
                {
                	direction = "down";
                }
                else 
                {
                	direction = "up";
                }
            }
            
            LogUtil.LogI("BBUtil_MotionEvent", "direction_IsClick " + direction);
            break;
        }

        if(direction.equals("up"))
		{
			result = true;
		}
    	return result;
    }
    
    
    /**
     * Converts metres to kilometres, cut to two decimals: 1234.5 m becomes 1.2345, the text
     * "01.2345" parses to 1.2345, and roundMyData gives 1.23. A negative quotient yields text like
     * "0-1.2", which fails to parse and returns 0.
     */
    public static double getKMFromM(float pM)
    {
    	double km = 0;

    	try
    	{
    		km = roundMyData(Double.parseDouble("0" + pM/1000), 2);
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	
    	return km;
    }
    
    public static double roundMyData(double Rval, int numberOfDigitsAfterDecimal)
    {
    	// p is 10 raised to the digit count, so 2 digits gives 100. floor truncates downward
    	// instead of rounding: 1.239 gives 123.9, then 123, then 1.23. For -1.231 it gives -123.1,
    	// then -124, then -1.24.
    	double p = (float)Math.pow(10,numberOfDigitsAfterDecimal);
    	double tmp = Math.floor(Rval * p);
    	return tmp/p;
    }

    /**
     * Haversine great-circle distance between two points given in degrees. earthRadius is the
     * Earth's radius in miles, and multiplying by 1609 turns miles into metres. The result passes
     * through Float, so it keeps only float precision when it is widened back to double.
     */
    public static double findDistFrom(double lat1, double lng1, double lat2, double lng2)
    { 
	    double earthRadius = 3958.75; 
	    
	    double dLat = Math.toRadians(lat2-lat1); 
	    double dLng = Math.toRadians(lng2-lng1); 
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) + 
	                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
	                   Math.sin(dLng/2) * Math.sin(dLng/2); 
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
	    double dist = earthRadius * c; 
	    
	    int meterConversion = 1609;
	    
	    return (new Float(dist * meterConversion)).floatValue();
    } 
    
    /**
     * Spherical-law-of-cosines distance in kilometres. The central angle in degrees times 60 gives
     * nautical miles, times 1.1515 gives statute miles, and the last step turns statute miles into
     * kilometres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2)
    { 

    	double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344; // to kilometer
        return dist;
    }
    
    private static double deg2rad(double deg)
    {
        return (deg * Math.PI / 180.0);
    }
    
    private static double rad2deg(double rad)
    {
        return (rad * 180.0 / Math.PI);
    }
    
    /**
     * epochTime is in seconds, hence the factor 1000. Math.abs means a time in the future is also
     * written as "ago".
     */
    public static String CDateToTime(long epochTime)
    {
    	Date nTime = new Date(epochTime * 1000);
    	String time = "";
    	
    	Calendar calendar = Calendar.getInstance();
    	long current =  calendar.getTimeInMillis();
    	long update = nTime.getTime();
    	long timeago = Math.abs(current - update);
    	
    	 // Exactly 60,000 ms stays in this branch and prints "60 seconds ago". Under one second,
    	 // count is 0 and prints "0 seconds ago". A 90-second gap goes to the minute branch with
    	 // count 1, which prints "about a minute ago".
    	 if(timeago <= 60 * 1000)
    	 {
    		 //seconds
             int count = (int) (timeago / 1000);
             if(count == 1)
             {
            	 time = "a second ago";
             }
             else
            	 time = Integer.toString(count) + " seconds ago";
         }
    	 else if (timeago <= 3600 * 1000 && timeago >= 60 * 1000)
         {
           //minutes
             int count = (int) (timeago / (60 * 1000));
             
             if(count == 1)
             {
            	 time = "about a minute ago";
             }
             else
            	 time = Integer.toString(count) + " minutes ago";
         }
    	 else if(timeago <= 24 * 3600 * 1000 && timeago >= 3600 * 1000)
         {
           //hours
             int count = (int) (timeago / (3600 * 1000 ));
             
             if(count == 1)
             {
            	 time = "about an hour ago";
             }
             else
            	 time = Integer.toString(count) + " hours ago";
         }
    	 else
         {
           //days
             int count = (int) (timeago / (24 * 3600 * 1000));
             // Days are truncated: a 36-hour gap gives count 1, which prints "yesterday", and a
             // 50-hour gap prints "2 days ago".
             if(count == 1)
             {
            	 time = "yesterday";
             }
             else
            	 time = Integer.toString(count) + " days ago";
         }
    	
    	return time;
    }
    
      /**
       * Returns -1 when there is no active network or the background-data setting is off.
       * Otherwise it returns the ConnectivityManager type constant of the active network, such as
       * TYPE_WIFI or TYPE_MOBILE. It reads SamsungAfrica.application, so that field must be set
       * before this is called.
       */
      public static int CheckNetworkType()
    	{
    		ConnectivityManager mConnectivity = (ConnectivityManager) SamsungAfrica.application.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo info = mConnectivity.getActiveNetworkInfo();
    	   
    	    if (info==null || !mConnectivity.getBackgroundDataSetting())
    	    {
    	        return -1;  //Offline
    	    }

    	    return info.getType();  //WIFI :  mobile
    	}
      
      /**
       * Compares the manufacturer to "samsung" ignoring case. The brand is checked only when the
       * manufacturer is null, so a non-null manufacturer decides the result on its own.
       */
      public static boolean IsSamsungMobile()
      {
    	  boolean isCheckSamsung = false;

    	  try
    	  {	  
    		  String MANUFACTURER = Build.MANUFACTURER;

			  if(MANUFACTURER != null)
			  {
				  if (MANUFACTURER.toLowerCase().equals("samsung"))
				  {
					  isCheckSamsung = true;
				  }
				  else
				  {
					  isCheckSamsung = false;
				  }
			  }
			  else
			  {
				  String BRAND = Build.BRAND;
				  if(BRAND != null)
				  {
					  if (BRAND.toLowerCase().equals("samsung"))
					  {
						  isCheckSamsung = true;
					  }
					  else
					  {
						  isCheckSamsung = false;
					  }
				  }
				  else
				  {
					  isCheckSamsung = false;
				  }
			  }
    	  }
		  catch (Exception ex)
		  {
		  }
    	  
    	  return isCheckSamsung;
      }

    /**
     * When no registration id is stored, this starts GCM registration with the sender id from
     * UserLogin and sends nothing to the web API. The GCM library delivers the new id
     * asynchronously, not through this method.
     */
    public static void registerGCM(Context appContext)
    {  	    	
    	LogUtil.LogI("GCM", "Call registerGCM()");
    	
    	//Make sure the device has the proper dependencies.
    	GCMRegistrar.checkDevice(appContext);
    
    	// Get GCM registration id
    	String regId = GCMRegistrar.getRegistrationId(appContext);

    	//Check if regid already presents
    	if (regId.length() == 0)
    	{
    		//Registration is not present, register now with GCM
    		GCMRegistrar.register(appContext, UserLogin.GetNOTIFICATION_ID(appContext));
    	}
    	else
    	{
    		//Device is already registered on GCM
    		LogUtil.LogD("GCM", "Existing registration: " + regId);
    		// When an id already exists, it is stored and reported at once. callUpdateDeviceNoti
    		// skips the post if the same token and id pair was already sent.
    		UserLogin.SetGCM_ID(appContext, regId);
    		callUpdateDeviceNoti(appContext);
    	}				
    }
    
    /**
     * Does nothing when no registration id is stored. Otherwise it unregisters, blanks the stored
     * id and reports the empty device token to the web API.
     */
    public static void unRegisterGCM(Context appContext)
    {
    	LogUtil.LogI("GCM", "Call unRegisterGCM()");
    	
    	//Make sure the device has the proper dependencies.
    	GCMRegistrar.checkDevice(appContext);
    
    	//Get GCM registration id
    	String regId = GCMRegistrar.getRegistrationId(appContext);

    	//Check if regid already presents
    	if (regId.length() != 0)
    	{
    		LogUtil.LogD("GCM", "UnRegister from: " + regId);
    		GCMRegistrar.unregister(appContext);
    		UserLogin.SetGCM_ID(appContext, "");
    		callUpdateDeviceNoti(appContext);
    	}	
    }
    
    /**
     * Response handler for the update_device post. Success is ignored; a failure is shown through
     * DialogUtil, using the context captured when the handler was built.
     */
    private static class GetUpdateDeviceListener extends AsyncHttpResponseHandler
	{
		private Context gAppContext;
		
		public GetUpdateDeviceListener(Context appContext)
		{
			this.gAppContext = appContext;
		}
		
		@Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
	    {
	    }
		
		@Override
	    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) 
	    {
			DialogUtil.showDialogHttpFailure(gAppContext, statusCode, headers, responseBody, error);
	    }
	}
    
    public static void callUpdateDeviceNoti(Context appContext)
    {
		// Make RESTful webservice call using AsyncHttpClient object
		String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(appContext);

		// With no stored token nothing is sent and the last-sent record is left unchanged.
		if(strTokenBuzzeBees != null && !strTokenBuzzeBees.equals(""))
    	{
			String url = AppSetting.API_URL_BUZZEBEES + "api/auth/update_device?token=" + strTokenBuzzeBees;

    		RequestParams params = new RequestParams();
    		DeviceHelper deviceHelper = new DeviceHelper(appContext);
    		String AndroidVersion = Build.VERSION.RELEASE;
    		params.put("os",  "android " + AndroidVersion);
    		params.put("device_token", UserLogin.GetGCM_ID(appContext));

    		if(UserLogin.GetIsNotificationOn(appContext) == true)
    		{
    			params.put("device_noti_enable", "true");
    		}
    		else
    		{
    			params.put("device_noti_enable", "false");
    		}

    		String android_id = deviceHelper.getAndroidID();

    		params.put("mac_address", android_id);

    		// Log the endpoint without the token
    		LogUtil.LogI("gift.noti", "update_device=" + AppSetting.API_URL_BUZZEBEES + "api/auth/update_device");

    		// The dedup key holds only the token and the device token. A change to the
    		// notification switch alone does not trigger a new post. The key is saved as soon as
    		// the request is queued, before the server answers, so a post that fails is not
    		// repeated by a later call with the same pair.
    		String strUpdateDevice = "token=" + strTokenBuzzeBees + ",device_token=" + UserLogin.GetGCM_ID(appContext);
    		if(strUpdateDevice.equals(UserLogin.GetLastUpdateDevice(appContext)) == false)
    		{
    			AsyncHttpClient client = new AsyncHttpClient();
    			client.post(appContext, url, params, new GetUpdateDeviceListener(appContext));

    			UserLogin.SetLastUpdateDevice(appContext, strUpdateDevice);
    		}
    	}
    }

    /**
     * Shortens counts with k/m suffixes by cutting digits, never rounding: 1999 gives "1.9k", 1050
     * gives "1k" (a zero tenth is dropped), 12345 gives "12k", 1234567 gives "1.2m" and 123456789
     * gives "123m". Values up to 999, including every negative, are printed unchanged.
     */
    public static String formatK(int number)
	{
		String text = "";
		if (number <= 999)
		{
			text = String.valueOf(number);
		}
		else if (number <= 9999)
		{
			String strNumber = String.valueOf(number);
			String strWhole = strNumber.substring(0, 1);
			// The second digit becomes the single decimal place, taken from the string form of the
			// number.
			String strFraction = strNumber.substring(1, 2);
			strFraction = strFraction.equals("0")?"":"." + strFraction; 
			
			text = strWhole + strFraction + "k";
		}
		else if (number <= 99999)
		{
			String strNumber = String.valueOf(number);
			String strWhole = strNumber.substring(0, 2);
			text = strWhole + "k";
			
		}
		else if (number <= 999999)
		{
			String strNumber = String.valueOf(number);
			String strWhole = strNumber.substring(0, 3);
			text = strWhole + "k";
			
		}
		else if(number <= 9999999)
		{
			String strNumber = String.valueOf(number);
			String strWhole = strNumber.substring(0, 1);
			String strFraction = strNumber.substring(1, 2);
			strFraction = strFraction.equals("0")?"":"." + strFraction; 
			
			text = strWhole + strFraction + "m";
		}
		else if (number <= 99999999)
		{
			String strNumber = String.valueOf(number);
			String strWhole = strNumber.substring(0, 2);
			text = strWhole + "m";
			
		}
		else if (number <= 999999999)
		{
			String strNumber = String.valueOf(number);
			String strWhole = strNumber.substring(0, 3);
			text = strWhole + "m";
			
		}
		else
		{
			// From 1,000,000,000 up, the full number is shown with grouping separators in the
			// default locale.
			NumberFormat formatterHasDigi = new DecimalFormat("###,###,###");
			text = formatterHasDigi.format(number);
		}
		return text;
	}
    
    /**
     * From ICE_CREAM_SANDWICH on, the ImageView loads the resource itself. Below that level, the
     * resource's raw stream is decoded into a bitmap and set directly.
     */
    @SuppressWarnings("deprecation")
	public static void setImageResource(ImageView iv, int resource_id, Context appContext)
	{
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			iv.setImageResource(resource_id);
		}
    	else
    	{
    		Bitmap nav = BitmapFactory.decodeStream(appContext.getResources().openRawResource(resource_id));
        	if(iv != null)
    		{
    			iv.setImageBitmap(null);
    		}
        	
        	iv.setImageBitmap(nav);
        	
        	if(nav != null && nav.isRecycled())
        	{
        		nav.recycle();
        	}
    	}
	}
    
    public static int dp_to_px(double dp, Context appContext)
    {
    	Resources r = appContext.getResources();
    	DisplayMetrics displayMetrics = r.getDisplayMetrics();
    	// Adding 0.5 before truncation rounds positive values to the nearest pixel: at density
    	// 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, which becomes 21 px.
    	return (int) (dp * displayMetrics.density + 0.5);
    }
    
    public static int px_to_dp(int px, Context appContext)
    {
    	Resources r = appContext.getResources();
    	DisplayMetrics displayMetrics = r.getDisplayMetrics();
    	// Dividing the int by the float density gives a float result. At density 1.5, 31 px gives
    	// 20.67 + 0.5, which becomes 21 dp.
    	return (int) ((px / displayMetrics.density) + 0.5);
    }
    

}
