/*
 * Static helpers: readLongText splits text into its kept lines, optionally dropping everything up
 * to the first equals sign; the two int methods store and read an int in a private preferences
 * file; makeDirector creates a directory together with its parents.
 */
package updateapk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CzUpdateUnity {
	/**
	 * 读取文件流 当key=value时是否需要去掉key=
	 */
	public static String[] readLongText(String text,boolean cutequal) {
		String[] textcontent= null;
		int len=0;
		InputStream str=new ByteArrayInputStream(text.getBytes());
		BufferedReader reader=new BufferedReader(new InputStreamReader(str));
		StringBuffer strbuf=new StringBuffer();
		try {
			for(;;){
				String strline=reader.readLine();
				if(strline==null){
					break;
				}else{
					// Any line containing a hash or exclamation mark anywhere is skipped, not only
					// lines starting with one, and so are empty lines.
					if(strline.contains("#")||strline.contains("!")||strline.equals("\n")||strline.equals("\r")||strline.equals("")){
						continue;
					}else{
						if (cutequal&&strline.contains("=")) {
							int sindex=strline.indexOf("=");
							// Only the first equals sign splits, so "a=b=c" becomes "b=c".
							strline=strline.substring(sindex+1);
						}
						strbuf.append(strline+"\n");
						len+=1;
					}
				}
			}
			textcontent=new String[len];
			// If no line is kept the buffer is empty, and split still returns one empty string, so
			// the result has length 1, not 0.
			textcontent=strbuf.toString().split("\n");
			
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}finally{
			try {
				reader.close();
				str.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return textcontent;
	}
	
	/**
	 * 存储Integer值
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setIntValueByKey(Context context,String key,int value) {
		// The key names both the preferences file and the entry inside it, so
		// getIntValueByKeyAndDefReturn must be given the same key to read the value back; commit
		// writes synchronously.
		SharedPreferences settings=context.getSharedPreferences(key, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor=settings.edit();
		editor.putInt(key,value);
    	editor.commit();
	}
	
	/**
	 * 通过Key的名称获取存储的整数值，不存在时返回默认值
	 */
	public static int getIntValueByKeyAndDefReturn(Context context,String key,int pre) {
		SharedPreferences sp=context.getSharedPreferences(key,Context.MODE_PRIVATE);
		return sp.getInt(key, pre);
	}
	
	/**
	 * 创建文件夹
	 * @param path	"/dlsn/cntop/dkwo"
	 */
	public static void makeDirector(String path) {
		String mkpath=path;
		// Only one trailing slash is removed, and the path must be non-empty or charAt throws.
		if (String.valueOf(path.charAt(path.length()-1)).equals("/")) {
			mkpath=path.substring(0,path.length()-1);
		}
		File file=new File(mkpath);
		if(!file.exists())
			file.mkdirs();
	}
}
