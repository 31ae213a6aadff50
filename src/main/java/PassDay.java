/*
 * Holds one Calendar in a serializable object, stored and returned as given.
 */
import java.io.Serializable;
import java.util.Calendar;

//ファイルの最終利用日を格納するための変数とメソッド
public class PassDay implements Serializable{
	private static final long serialVersionUID = 8444065887411828726L;
	Calendar cl;
	void setPassDay(Calendar t){
		cl = t;
	}
	Calendar getPassDay(){
		return cl;
	}
}
