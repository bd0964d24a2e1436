/*
 * Reads and writes whole text files, given a directory path and a file name that are joined by
 * plain concatenation, so the directory must end with a separator. Both methods report problems
 * through their return value: readFile gives an empty string and writeFile gives false. Exceptions
 * are printed, never thrown.
 */
package com.rensara.smartsystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {
	
	/**
	 * 读取文件内容
	 * @param fullPath 目录路径
	 * @param fileName 文件名
	 * @return 返回内容
	 */
	public static String readFile(String fullPath,String fileName){
		if(fullPath.equals("")){
			return "";
		}
		File theFile = new File(fullPath);
		if(!theFile.exists()){
			return "";
		}else{
			// Both the directory and the joined path must exist, or the result is an empty string.
			File configFile = new File(fullPath+fileName);
			if(!configFile.exists()){
				return "";
			}else{
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				try {
					FileInputStream fis = new FileInputStream(configFile);
	    			while(true){
	    				int c = fis.read();
	    				if(c==-1){
	    					break;
	    				}else{
	    					sb.write(c);
	    				}
	    			}
	    			fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Bytes are decoded with the platform default charset and trimmed, so surrounding
				// whitespace and newlines are dropped. If reading fails partway, whatever bytes
				// were already read are returned.
				return sb.toString().trim();
			}
		}
		
	}
	
	/**
	 * 写入文件
	 * @param fullPath 目录路径
	 * @param fileName 文件名
	 * @param content 文件的内容
	 * @return 是否成功
	 */
	public static boolean writeFile(String fullPath,String fileName,String content){
		if(fullPath.equals("")){
			return false;
		}
		
		//判断目录是否存在
		File theFile = new File(fullPath);
		if(!theFile.exists()){
			// The result of mkdirs is not checked; if creation fails, opening the stream below
			// throws and false is returned.
			theFile.mkdirs();
		}
		
		File newFile = new File(fullPath+fileName);
		// Uses the platform default charset, the same one readFile decodes with.
		byte[] bs = content.getBytes();
		try
		{
			FileOutputStream fos = new FileOutputStream(newFile);
			fos.write(bs);
			fos.close();	
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
