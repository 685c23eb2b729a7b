/*
 * Builds the app's storage paths and reads and writes small plain-text files. Fixed folders sit
 * under the external storage root, and single-value files with fixed names sit in the folder above
 * the app's files directory. Every per-Context path getter starts from getFilesDirPath, and
 * clearStoredFiles passes each of them, plus three literal names, to deleteFile. writeFile calls
 * makeDirs before creating a missing file, so parent folders exist first. The readers check
 * fileExists first and return null rather than throwing when a path is null or absent.
 */
package app.storage.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 파일 관련 기능 정의
 */
public class FileUtils
{
    /**
     * Tag passed to Logger for every error and debug message from this class; makeDirs also
     * prefixes it for its Log.v call.
     */
    public static final String LOG_NAME = "LibFileIO";
    /**
     * External storage root with a trailing slash, read once when the class loads; each get...Dir
     * method appends a relative folder ending in "/", so its result can be joined directly to a
     * file name.
     */
    public static final String externalDir = Environment.getExternalStorageDirectory().getPath() + "/";

    /**
     * 파일 디렉토리를 반환
     */
    public static final String getFilesDirPath(final Context con)
    {
        // A null Context yields null; the path getters check con themselves before calling here.
        if(con == null) return null;

        // Logs at error level on every call, so each path getter call adds a log entry.
        Logger.error(LOG_NAME, "PATH ::" + con.getFilesDir().getParent()+"/");
        // Uses the parent of getFilesDir(), not the files folder itself, with "/" appended; e.g. a
        // files dir of /data/data/pkg/files gives /data/data/pkg/.
        return con.getFilesDir().getParent() + "/";
    }

    public static final String getImuDir() {
        return externalDir + "mobiCARE/imu/";
    }

    public static final String getLogDir() {
        return externalDir + "mobiCARE/log/";
    }

    public static final String getSymptomDir() {
        return externalDir + "mobiCARE/symptom/";
    }

    /**
     * 내부 파일 디렉토리에 저장된 파일을 일괄 삭제함
     */
    public static final void clearStoredFiles(final Context con)
    {
        // deleteFile returns true for an absent file, so a second run only re-checks; results are
        // ignored, so one failed delete does not stop the rest.
        if(con == null) return;

        FileUtils.deleteFile(FileUtils.getStartTimeMsPath(con));
        FileUtils.deleteFile(FileUtils.getStartTimePath(con));
        FileUtils.deleteFile(FileUtils.getEndTimePath(con));
        // This name has no path getter in this class and is joined to getFilesDirPath directly.
        FileUtils.deleteFile(FileUtils.getFilesDirPath(con) + "measurementFinishTime");
        FileUtils.deleteFile(FileUtils.getMeasurementCodePath(con));
        FileUtils.deleteFile(FileUtils.getFirmwareVersionPath(con));
        FileUtils.deleteFile(FileUtils.getBleFirmwareVersionPath(con));
        FileUtils.deleteFile(FileUtils.getMeasurementStatusPath(con));
        FileUtils.deleteFile(FileUtils.getDeviceIdPath(con));
        FileUtils.deleteFile(FileUtils.getRequestUserIdPath(con));
        FileUtils.deleteFile(FileUtils.getOrganizationIdPath(con));
        FileUtils.deleteFile(FileUtils.getFilesDirPath(con) + "ecgDeviceConnection");
        FileUtils.deleteFile(FileUtils.getIsTransferModePath(con));
        FileUtils.deleteFile(FileUtils.getLastSequenceNumberPath(con));
        FileUtils.deleteFile(FileUtils.getFilesDirPath(con) + "symptomData.txt");
        FileUtils.deleteFile(FileUtils.getLastRecvTimePath(con));
    }

    public static final boolean makeDirs(String path){
        if(path == null) {
	        Logger.error(LOG_NAME, "makeDirs(), path is null...");
	        return false;
    	}
    	
		// An existing path, file or directory, counts as success without walking its parts.
		if (FileUtils.fileExists(path)) {
			return true;
		}

    	// Walks the path one '/'-terminated segment at a time, growing dirPath and creating each
    	// missing prefix; for /sdcard/a/b.txt the prefixes are /, /sdcard/ and /sdcard/a/, and
    	// b.txt is never created because no separator follows it.
    	StringBuilder dirPath = new StringBuilder();
    	// Holds only the outcome of the most recent non-root prefix, so the return reflects the
    	// deepest folder handled; a path with no '/' leaves it false.
    	boolean isSuccess = false;
		while (path != null && path.length() > 0) {
			int index = path.indexOf("/");
			// no separator left: the rest is the file name
			if (index < 0) {
				path = null;
				continue;
			}
			// Includes the separator in part, so dirPath always ends with '/'.
			index++;

			String part = path.substring(0, index);
			dirPath.append(part);

			boolean isRoot = false;
			// A lone "/" segment, the leading root or the gap in a doubled slash, is appended but
			// never created.
			if (part.equals("/")) {
				isRoot = true;
			}

    		if (!isRoot) {
    			if (!FileUtils.fileExists(dirPath.toString())) {
	    		   	if (createFolder(dirPath.toString())) {
						Log.v("MobiCARE_" + LOG_NAME,
								"makeDirs(), make success [dirPath:"+ dirPath.toString() +"]");
	    		      	isSuccess = true;
	    			}
	    			else {
				        Logger.error(LOG_NAME,
								"makeDirs(), make fail... [dirPath:"+ dirPath.toString() +"]");
				        isSuccess = false;
	    			}
    			}
    			else {
    				isSuccess = true;
    			}
    		}
			// Drops the consumed segment; the loop ends when nothing is left or the remaining text
			// has no separator.
			path = path.substring(index, path.length());
    	}

        return isSuccess;
    }

	 /** * 본 경로에 폴더를 생성하는 메소드 */
	public static boolean createFolder(String path) {		
		File dir = new File(path);		
		// Succeeds if the folder is already there; mkdirs also creates missing parents, so
		// makeDirs normally finds earlier prefixes present.
		return (dir.exists() || dir.mkdirs());
	}
	
    /**
     * 파일의 존재 유무를 확인.
     */
    public static final boolean fileExists(String path)
    {
    	if (path == null) {
			return false;
		}
    	
        File f = new File(path);
        // True for directories as well as regular files.
        if (f.exists()) 
        {
            return true;
        }
        return false;
    }

    /**
     * 파일 삭제 기능
     * @param path 파일 주소
     * @return 파일 삭제 유무
     */
    public static final boolean deleteFile(String path)
    {
        if(path == null) {            
            return false;
        }

        // file not exist
        File f = new File(path);
        // An absent file is reported as deleted, so true means the path is no longer present.
        if (!f.exists()) {            
            return true;
        }

        // File.delete returns false on failure, including for a non-empty directory.
        return f.delete();
    }

    public static final String getEcgDir()
    {
        return externalDir +"mobiCARE/ecg/";
    }

    public static final String getConfigDir()
    {
        return externalDir +"mobiCARE/config/";
    }

    /**
     * 디렉토리에 있는 파일 객체 리스트 반환.
     */
    public static final File[] listDirectory(String path)
    {
        if(path == null) {
            Logger.error(LOG_NAME, "getDirectoryFileList(), path is null...");            
            return null;
        }
        
    	if(fileExists(path) == false) {
    		Logger.error(LOG_NAME,
					"getDirectoryFileList(), directory is not exist... [path:" + path + "]");

    		return null;
    	}
    	
    	File dir = new File(path);
    	File[] list = null;

    	// listFiles returns null when path is a regular file or cannot be read, so that case
    	// returns null here.
    	list = dir.listFiles();

    	if(list == null) {
    		return null;
    	}
    	
    	// file not found in directory
    	if(list.length < 1) {
    		// An empty folder also gives null, so callers need one null check and never see a
    		// zero-length array.
    		return null;
    	}
    	
    	return list;
    }
    
    /**
     * 파일을 읽어서 바이트형태로 반환 기능을 제공함.
     */
    public static final byte[] readFileBytes(String path)
    {
        FileInputStream is = null;
        byte[] readBytes = null;

        if(path == null) {
            Logger.error(LOG_NAME, "readFile(), path is null...");            
            return null;
        }
        
        if(FileUtils.fileExists(path) == false) {
            return null;
        }
        
        File inFile = new File(path);
        try {
            is = new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } 

        try {
            // Sizes the buffer from available(), which on a freshly opened file stream is normally
            // the file length; an empty file leaves readBytes null.
            int available = is.available();

            if(available > 0) {
                
                // get data from file
                readBytes = new byte[available];
                // Reads into the buffer sized above in a single call.
                is.read(readBytes);
            }

            is.close();
            
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"readFile(), IOException e :" + e.getMessage());
        } catch(NullPointerException e1) {
            // the stream is null when the file could not be opened
            e1.printStackTrace();
            Logger.error(LOG_NAME,
                    "readFile(), IOException e :" + e1.getMessage());
        }
        
        // Null when the path is null, missing, empty or cannot be opened.
        return readBytes; 
    }
    
    /**
     * 파일을 라인 단위로 읽어서 반환 기능을 제공함.
     */
    public static final String readFileString(String path)
    {
        StringBuilder sb = null;
        StringBuilder sbRet = null;
        
        if(path == null) {
            Logger.error(LOG_NAME, "readFileString(), path is null...");            
            return null;
        }
        
        if(FileUtils.fileExists(path) == false) {

            Logger.error(LOG_NAME,
					"readFileString(), file is not exist... [path:"+ path +"]");
            return null;
        }
        
        File inFile = new File(path);
        String line = null;
        BufferedReader reader = null;     
        FileInputStream is = null;
        
        try {
            is = new FileInputStream(inFile);
            // Decodes as UTF-8; the reader wraps the same stream, and the finally block closes
            // both.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            
            if(reader != null) {
                
                sb = null;
                
                // Each line is appended without its line break and with nothing between, so a file
                // holding "12\n34" yields "1234"; sb is made only at the first line, so an empty
                // file gives null.
                while(true) {                        
                    line = reader.readLine();
                    
                    if(line != null) {
                        // Logs every line at debug level, one log entry per line.
                        Logger.debug(LOG_NAME,
								"readFileString(),  line : " + line);
                        
                        if(sb == null) {
                            sb = new StringBuilder();
                        }
                        
                        sb.append(line);
                        
                    }
                    else {
                        break;
                    }
                }
                
            }
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"readFileString(), FileNotFoundException e :" + e.getMessage());
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"readFileString(), UnsupportedEncodingException e :" + e.getMessage());

            // stream close
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"readFileString(), IOException e :" + e.getMessage());

            // stream close
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Logger.error(LOG_NAME,
						"readFileString(), IOException e :" + e.getMessage());
            }

            // reader close
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Logger.error(LOG_NAME,
						"readFileString(), IOException e1 :" + e1.getMessage());
            }
            
        } finally {
            
            // stream close
            try {
                // Runs on every path, including after a catch already closed the stream; closing
                // an already closed stream has no further effect.
                if(is != null) {
                    is.close();
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // reader close
            try {
                if(reader != null) {
                    reader.close();
                }                    
                
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
        }
        
        // Null unless at least one line was read; if a read fails partway, the lines read so far
        // are still returned.
        if(sb != null) {
            sbRet = sb;
        }
        
        return sbRet == null ? null : sbRet.toString();
    }

    /**
     * 파일 라인 중 맨 마지막 라인을 리턴하는 메소드
     *  [java standard i/o 처리 방법 이용]
     *
     * @param path [IN] 읽어올 파일 경로
     * @return 읽어온 라인을 String형으로 리턴
     */
    public static final String readLastLine(String path)
    {
        String line = null;
        // Set only after the whole file is read, so the block at the end closes the streams only
        // on success; each catch closes what it can itself.
        boolean isCloseStream = false;

        if (path == null) {
            Logger.error(LOG_NAME, "readLineFile(), path is null...");
            return null;
        }

        if(fileExists(path) == false) {
            return null;
        }

        File inFile = new File(path);
        FileInputStream is = null;
        BufferedReader reader = null;

        // file read
        try {

            is = new FileInputStream(inFile);                        
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            
            if(reader != null) {
                
                // read all lines from file, keeping the last one
                while(true) {
                    
                    // Keeps overwriting line, so after the loop it holds the final line; e.g.
                    // "a\nb\n" yields "b", and an empty file leaves null.
                    String readLine = reader.readLine();
                    
                    if(readLine != null) {
                        line = readLine;
                    }
                    else {
                        break;     // end job
                    }
                }                            
            }

            isCloseStream = true;
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"readLineFile(), FileNotFoundException e :"+ e.getMessage());
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"readLineFile(), UnsupportedEncodingException e :"+ e.getMessage());

            // stream close
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"readLineFile(), IOException e :" + e.getMessage());

            // stream close
            try {
                if(is != null) {
                    is.close();
                }
                
            } catch (IOException e1) {
                e1.printStackTrace();
                Logger.error(LOG_NAME,
						"readLineFile(), IOException e :" + e.getMessage());

            }
            
            // reader close
            try {
                if(reader != null) {
                    reader.close();
                }
                
            } catch (IOException e1) {
                e1.printStackTrace();
                Logger.error(LOG_NAME,
						"readLineFile(), IOException e1 :" + e1.getMessage());

            }
        }

        // streams are closed here only after a complete read
        if (isCloseStream) {
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // After a read error this is the last line read before it, or null.
        return line;
    }
    
    /**
     * text file writer
     */
    public static final int writeFile(String path, String message, boolean isAppend)
    {        
        // Returns 1 on success and -1 on any failure; errors are logged, never thrown.
        if(path == null) {
            Logger.error(LOG_NAME, "write(), path is null...");            
            return -1;
        }

		// An empty string is rejected like null, so this method cannot write an empty file.
		if (message == null || message.length() < 1) {
            Logger.error(LOG_NAME, "write(), message is null...");            
			return -1;
		}

        if (FileUtils.fileExists(path) == false) {            
			// makeDirs treats the text after the last '/' as the file name, so only parent folders
			// are made; its result is ignored and createNewFile below reports a failure.
			FileUtils.makeDirs(path);
        }

        FileWriter bfwriter = null;
        File wFile = new File(path);

        if(wFile.exists() == false) {
            try {
               
                // A false return means the file already exists; it is only logged and writing goes
                // on.
                if(wFile.createNewFile() == false) {                    
		            Logger.error(LOG_NAME,
								"create fail... ["+ wFile.getPath() +"]");
                }
            } catch (IOException e) {
                // Nulling wFile routes a failure while creating the file to the -1 return below.
                wFile = null;
                e.printStackTrace();
		        Logger.error(LOG_NAME,
						"initWriteFile(), [path:"+ path +"] IOException e :"+ e.getMessage());
            }
        }

        if (wFile == null) {

			Logger.error(LOG_NAME,
					"write(), init error... [path:" + path +"] [message:"+ message +"]");

			return -1;
		}

        int rVal = -1;

        try {
            // isAppend true adds message at the end; false replaces the file's content.
            bfwriter = new FileWriter(wFile, isAppend);
            BufferedWriter bufferwriter = new BufferedWriter(bfwriter);
            
            bufferwriter.write(message);
            
            // close flushes the buffer and closes the FileWriter under it, so rVal becomes 1 only
            // after the data is handed to the file.
            bufferwriter.close();
            rVal = 1;
            
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(LOG_NAME,
					"write(), IOException e : "+ e.getMessage());

        }
        return rVal;    
    }

    public static final String getStartTimePath(final Context con)
    {
        if(con == null) return null;

        // Each getter joins a fixed name to getFilesDirPath and returns null for a null Context;
        // clearStoredFiles deletes all thirteen, so a new stored value needs a matching delete
        // there.
        return getFilesDirPath(con) + "startTime";
    }

    public static final String getStartTimeMsPath(final Context con)
    {
        if(con == null) return null;

        // A separate file from startTime; clearStoredFiles deletes both.
        return getFilesDirPath(con) + "startTimeMS";
    }

    public static final String getMeasurementCodePath(final Context con)
    {
        if(con == null) return null;

        return getFilesDirPath(con) + "measurementCode";
    }

    public static final String getEndTimePath(final Context con)
    {
        if(con == null) return null;

        return getFilesDirPath(con) + "endTime";
    }

    public static final String getFirmwareVersionPath(final Context con)
    {
        if(con == null) return null;

        return getFilesDirPath(con) + "firmwareVersion";
    }

    public static final String getBleFirmwareVersionPath(final Context con)
    {
        if(con == null) return null;

        return getFilesDirPath(con) + "bleFirmwareVersion";
    }

    public static final String getMeasurementStatusPath(final Context con)
    {
        if(con == null) return null;

        return getFilesDirPath(con) + "measurementStatus";
    }

    public static final String getDeviceIdPath(final Context con)
    {
        if(con == null) return null;

        return getFilesDirPath(con) + "deviceId";
    }

    public static final String getRequestUserIdPath(final Context con)
    {
        if(con == null) return null;

        return getFilesDirPath(con) + "requestUserId";
    }

    public static final String getOrganizationIdPath(final Context con)
    {
        if(con == null) return null;
        return getFilesDirPath(con) + "organizationId";
    }

    public static final String getIsTransferModePath(final Context con)
    {
        if(con == null) return null;
        return getFilesDirPath(con) + "isTransferMode";
    }

    public static final String getLastRecvTimePath(final Context con){
        if(con == null) return null;
        return getFilesDirPath(con) + "lastRecvTime";
    }

    public static final String getLastSequenceNumberPath(final Context con)
    {
        if(con == null) return null;
        return getFilesDirPath(con) + "lastSequenceNumber";
    }

    public static void sortFilesByNumber(File[] files) {
        // A null array is logged and left as is; Arrays.sort works in place, so the caller's array
        // itself is reordered.
        if(files == null){
            Logger.error(LOG_NAME, "fileListSort :: file is null !");
            return;
        }
        // Orders files by the digits in each name read as one number, so "log2" comes before
        // "log10". Names without digits count as 0.
        Arrays.sort(files, new Comparator<File>() {

            public long extractNumber(String name) {
                String number = name.replaceAll("\\D", ""); // 숫자를 제외한 모든 문자 제거

                // Read as a long, so a date-time stamp of up to 18 digits fits. Digits are joined
                // wherever they appear, so "a1b2" becomes 12.
                return number.isEmpty() ? 0 : Long.parseLong(number); // 숫자가 없을경우 0 반환
            }

            @Override
            public int compare(File f1, File f2) {
                // 추출한 숫자로 파일명 정렬
                long number1 = extractNumber(f1.getName());
                long number2 = extractNumber(f2.getName());

                // Long.compare avoids the overflow that subtracting two large stamps could cause;
                // equal numbers keep their input order, as the object sort is stable.
                return Long.compare(number1, number2);
            }
        });
    }

}
