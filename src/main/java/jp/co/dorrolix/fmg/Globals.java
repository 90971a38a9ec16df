/*
 * Loads and saves the app's state between SharedPreferences and the static fields imported from G,
 * which other code reads directly. A negative argument selects the default preference file, which
 * holds app-wide data such as counters, paths and indexed lists (each stored as a count plus
 * numbered keys), along with the current settings set. A non-negative argument n selects the
 * private file "VED"+n, which holds only that settings set. getEv and putEv share one list of
 * keys, so whatever putEv writes, getEv reads back under the same key and type.
 */
package jp.co.dorrolix.fmg;

import static jp.co.dorrolix.fmg.G.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * As the Application subclass, this one instance serves as the Context for preference access; it
 * keeps no fields of its own, and every value lives in G.
 */
public class Globals extends Application {

    /**
     * Fills G's fields from storage: iabd below zero loads the app-wide data and then the settings
     * set, otherwise only the settings set from "VED"+iabd.
     */
    public void GlobalsAllInit(int iabd) {
        // When iabd is 0 or more, the app-wide fields keep whatever values they already hold, and
        // only the settings set is replaced.
        if (iabd < 0) {
            SharedPreferences data = PreferenceManager.
                                     	getDefaultSharedPreferences(this);
			Ev = data.getInt("Ev",0);
			dSec = data.getInt("dSec",0);
			dDay = data.getInt("dDay",0);
			dDayS = data.getLong("dDayS",0L);
			dDayC = data.getLong("dDayC",0L);
			// Six font entries are read by fixed index; an absent key yields an empty string.
			for( int i=0; i<6; i++)
				fonts[i] = data.getString("fonts"+i,"");
			vern = data.getString("vern","");
			time = data.getLong("time",0L);
			path[0] = data.getString("path0","");
			path[1] = data.getString("path1","");
			share = data.getString("share","");
			mngPt[0] = data.getString("mngPt0","");
			mngPt[1] = data.getString("mngPt1","");
			mngVp[0] = data.getInt("mngVp0",0);
			mngVp[1] = data.getInt("mngVp1",0);
			mng2p = data.getBoolean("mng2p",true);
			mngAc = data.getInt("mngAc",0);
			mngMf = data.getBoolean("mngMf",true);
			fn[0] = data.getString("fn0","");
			fn[1] = data.getString("fn1","");
			gact = data.getString("gact","");
			sdUri = data.getString("sdUri",null);
			spkChk = data.getBoolean("spkChk",false);
			spkSpd = data.getFloat("spkSpd",1.0f);
			svCnt = data.getInt("svCnt",0);
			opCnt = data.getInt("opCnt",0);
			hpSec = data.getInt("hpSec",0);
			edSec = data.getInt("edSec",0);
			vwSec = data.getInt("vwSec",0);
			opSec = data.getInt("opSec",0);
			// svSize is not stored; it restarts at zero on every load.
			svSize = 0;
			// An absent ftCnt reads as -2, so a fresh install starts at -2 rather than 0.
			ftCnt = data.getInt("ftCnt",-2);
			Lcnt = data.getInt("Lcnt",0);
			// The count read just above bounds this loop, e.g. Lcnt=2 reads Ldate0 and Ldate1. The
			// count comes from GlobalsAllSave, so it must stay within the capacity of the G
			// arrays.
			for( int i=0; i<Lcnt; i++) {
				Ldate[i] = data.getString("Ldate"+i,"");
				// A missing file name falls back to a fixed placeholder text rather than an empty
				// string.
				Lfn[i] = data.getString("Lfn"+i,"空です。");
				Lpath[i] = data.getString("Lpath"+i,"");
				Linf[i] = data.getString("Linf"+i,"");
				Lcl[i] = data.getInt("Lcl"+i,0);
				// Lsave is not persisted; each loaded entry starts unflagged.
				Lsave[i] = false;
			}
			Fvcnt = data.getInt("Fvcnt",0);
			for( int i=0; i<Fvcnt; i++) {
				Fvdate[i] = data.getString("Fvdate"+i,"");
				Fvfn[i] = data.getString("Fvfn"+i,"空です。");
				Fvpath[i] = data.getString("Fvpath"+i,"");
				Fvinf[i] = data.getString("Fvinf"+i,"");
				Fvcl[i] = data.getInt("Fvcl"+i,0);
			}
			Cpcnt = data.getInt("Cpcnt",0);
			for( int i=0; i<Cpcnt; i++) {
				Cpdt[i] = data.getString("Cpdt"+i,"");
				Cplg[i] = data.getString("Cplg"+i,"");
			}
			Fscnt = data.getInt("Fscnt",0);
			for( int i=0; i<Fscnt; i++) {
				Fsdt[i] = data.getString("Fsdt"+i,"");
				Fshit[i] = data.getInt("Fshit"+i,0);
				Fslg[i] = data.getString("Fslg"+i,"");
			}
			FsScp = data.getInt("FsScp",2);
			FsObj = data.getInt("FsObj",0);
			Shcnt = data.getInt("Shcnt",0);
			for( int i=0; i<Shcnt; i++) {
				Shdt[i] = data.getString("Shdt"+i,"");
				Shlg[i] = data.getString("Shlg"+i,"");
			}
			Fdcnt = data.getInt("Fdcnt",0);
			for( int i=0; i<Fdcnt; i++) {
				Fddt[i] = data.getString("Fddt"+i,"");
				Fdlg[i] = data.getString("Fdlg"+i,"");
			}

			aschr = data.getInt("aschr",300);
			asmin = data.getInt("asmin",30);
			aschr_ck = data.getBoolean("aschr_ck",true);
			asmin_ck = data.getBoolean("asmin_ck",true);
			asmuch = data.getBoolean("asmuch",true);
			asrec = data.getInt("asrec",3);
			astst = data.getBoolean("astst",true);

			// The settings set shares this default file with the app-wide keys. Ev was already
			// read above from the same key, and getEv reads it again to the same value.
			getEv(data);
        }
        else
			getEv( getSharedPreferences("VED"+iabd,MODE_PRIVATE));
    }
    /**
     * Restores one settings set in two passes. First every field is reset to a hardcoded default,
     * then each persisted field is read with that default as fallback. As a result, a key missing
     * from the file leaves the default in place, not a value from a previously loaded set.
     */
    private void getEv(SharedPreferences data) {
		fnSv = "";
		font = "";
		mail = "";
		slep = false;
		stbd = false;
		mnMg = 0;
		dlock = 0;
		wkScr = 0;
		Dtx = false;
		Div = false;
		Sync = false;
		SbTg = false;
		DvPe = 50;
		// Fields reset here but absent from the second pass, such as v, wsz, ttl, hpg and the
		// counters below, are session state: every load restarts them and putEv never writes them.
		v = 0;
		for( int l=0; l<2; l++) {
			wsz[l] = 500;
			ttl[l] = "";
			ud[l] = false;
			udEx[l] = false;
			cl[l] = 0;
			fsz[l] = 45;
		}
		// hfsz's default copies fsz[0] before fsz is loaded, so it is 45 regardless of storage.
		// With fsz0=60 stored and no hfsz key, hfsz ends at 45.
		hfsz = fsz[0];
		vmg = 30;
		hmg = 80;
		grdw = 60;
		clfix = false;
		clval = 20;
		lnval = 20;
		grid = 3;
		ruby = true;
		rbErs = false;
		lfm = true;
		prev = false;
		SbBk = false;
		VbPg = 0;
		synwake = 0;
		encr = 0;
		encw = 0;
		sort = 5;

		cltx = 0xff305030;
		clbk = 0xfff0ffe0;
		clgd = 0xff70a0a0;
        clcu = 0xff904040;

		efsz = 47;
		wsz_e = 500;
		ecsp = 30;
		elsp = 60;
		egdw = 60;
		esz = 5;
		ved = true;
		egrd = 1;
		rdIn = false;
		kb = true;
		eadj = true;
		kbrt = true;
		erev = true;

		prClval = 20;
		prLnval = 20;
		prCsp = 25;
		prVmg = 10;
		prHmg = 10;
		prVps = 0;
		prHps = 0;
		prGrdw = 50;
		prGrid = 3;
		prDan = false;
		prTyp = 0;
		prGoth = false;
		prBold = false;
		prFold = "";

		dtvl = 15;
		dtwk = true;
		dtkn = false;
		dthk = false;
		dtyf = 0;
		hpg = 1;
		synhit = false;
		synjst = 0;
		tagon = true;
		tagv = true;
		call = 0;
		dszf = false;
		rsvf = false;
		mrg = 12;
		help = false;
		ptsv = "";
		fnsv = "";
		s_r = false;
		edcnt = 0;
		Cpcnts = 0;
		syncnt = 0;
		ShCgCnt = 0;
		syntx = "";
		rotate = false;
		welflg = false;
		// keypath is rebuilt from the external storage root on each load and is never saved.
		keypath = Environment.getExternalStorageDirectory().getPath()
					+ "/jp/co/dorrolix/";

		// Ev and EvNm are not reset in the first pass, so a set lacking these keys keeps the
		// values already in memory, e.g. those read earlier from the default file.
		Ev = data.getInt("Ev",Ev);
		EvNm = data.getString("EvNm",EvNm);
		font = data.getString("font",font);
		mail = data.getString("mail",mail);
		slep = data.getBoolean("slep",slep);
		stbd = data.getBoolean("stbd",stbd);
		mnMg = data.getInt("mnMg",mnMg);
		dlock = data.getInt("dlock",dlock);
		wkScr = data.getInt("wkScr",wkScr);
		Div = data.getBoolean("Div",Div);
		Dtx = data.getBoolean("Dtx",Dtx);
		Sync = data.getBoolean("Sync",Sync);
		SbTg = data.getBoolean("SbTg",SbTg);
		DvPe = data.getInt("DvPe",DvPe);
		cl[0] = data.getInt("cl0",cl[0]);
		cl[1] = data.getInt("cl1",cl[1]);
		fsz[0] = data.getInt("fsz0",fsz[0]);
		fsz[1] = data.getInt("fsz1",fsz[1]);
		hfsz = data.getInt("hfsz",hfsz);
		hmg = data.getInt("hmg",hmg);
		vmg = data.getInt("vmg",vmg);
		clfix = data.getBoolean("clfix",clfix);
		clval = data.getInt("clval",clval);
		lnval = data.getInt("lnval",lnval);
		// getInt throws ClassCastException when the value stored under the key has another type;
		// the catch then sets 3.
		try {
			grid = data.getInt("grid",grid);
		} catch( Exception e) {
			grid = 3;
		}
		grdw = data.getInt("grdw",grdw);
		ruby = data.getBoolean("ruby",ruby);
		rbErs = data.getBoolean("rbErs",rbErs);
		lfm = data.getBoolean("lfm",lfm);
		prev = data.getBoolean("prev",prev);
		SbBk = data.getBoolean("SbBk",SbBk);
		VbPg = data.getInt("VbPg",VbPg);
		synwake = data.getInt("synwake",synwake);
		// encr and encw use the keys "fenc" and "fenw", not their field names. putEv writes the
		// same keys, so both sides must change together.
		encr = data.getInt("fenc",encr);
		encw = data.getInt("fenw",encw);
		sort = data.getInt("sort",sort);

		efsz = data.getInt("efsz",efsz);
		elsp = data.getInt("elsp",elsp);
		egdw = data.getInt("egdw",egdw);
		ecsp = data.getInt("ecsp",ecsp);
		esz = data.getInt("esz",esz);
		ved = data.getBoolean("ved",ved);
		// Here the fallback on a type mismatch is 3, not the default 1 set in the first pass.
		try {
			egrd = data.getInt("egrd",egrd);
		} catch( Exception e) {
			egrd = 3;
		}
		rdIn = data.getBoolean("rdIn",rdIn);
		kb = data.getBoolean("kb",kb);
		eadj = data.getBoolean("eadj",eadj);
		kbrt = data.getBoolean("kbrt",kbrt);
		erev = data.getBoolean("erev",erev);

		cltx = data.getInt("cltx",cltx);
		clbk = data.getInt("clbk",clbk);
		clgd = data.getInt("clgd",clgd);
		clcu = data.getInt("clcu",clcu);

		prClval = data.getInt("prClval",prClval);
		prLnval = data.getInt("prLnval",prLnval);
		prCsp = data.getInt("prCsp",prCsp);
		prVmg = data.getInt("prVmg",prVmg);
		prHmg = data.getInt("prHmg",prHmg);
		prVps = data.getInt("prVps",prVps);
		prHps = data.getInt("prHps",prHps);
		prGrdw = data.getInt("prGrdw",prGrdw);
		prGrid = data.getInt("prGrid",prGrid);
		prDan = data.getBoolean("prDan",prDan);
		prTyp = data.getInt("prTyp",prTyp);
		prGoth = data.getBoolean("prGoth",prGoth);
		prBold = data.getBoolean("prBold",prBold);
		prFold = data.getString("prFold",prFold);

		dtvl = data.getInt("dtvl",dtvl);
		dtwk = data.getBoolean("dtwk",dtwk);
		dtkn = data.getBoolean("dtkn",dtkn);
		dthk = data.getBoolean("dthk",dthk);
		dtyf = data.getInt("dtyf",dtyf);

		synhit = data.getBoolean("synhit",synhit);
		synjst = data.getInt("synjst",synjst);

		tagon = data.getBoolean("tagon",tagon);
		tagv = data.getBoolean("tagv",tagv);
	}
    /**
     * Mirrors GlobalsAllInit: iabd below zero writes the app-wide data plus the settings set to
     * the default file, otherwise only the settings set goes to "VED"+iabd.
     */
    public void GlobalsAllSave(int iabd) {
        if (iabd < 0) {
			SharedPreferences.Editor edit = PreferenceManager
								.getDefaultSharedPreferences(this).edit();
			edit.putInt("Ev",Ev);
			edit.putInt("dSec",dSec);
			edit.putInt("dDay",dDay);
			edit.putLong("dDayS",dDayS);
			edit.putLong("dDayC",dDayC);
			for( int i=0; i<6; i++)
				edit.putString("fonts"+i,fonts[i]);
			edit.putString("vern",vern);
			edit.putLong("time",time);
			edit.putString("path0",path[0]);
			edit.putString("path1",path[1]);
			edit.putString("share",share);
			edit.putString("mngPt0",mngPt[0]);
			edit.putString("mngPt1",mngPt[1]);
			edit.putInt("mngVp0",mngVp[0]);
			edit.putInt("mngVp1",mngVp[1]);
			edit.putBoolean("mng2p",mng2p);
			edit.putInt("mngAc",mngAc);
			edit.putBoolean("mngMf",mngMf);
			edit.putString("fn0",fn[0]);
			edit.putString("fn1",fn[1]);
			edit.putString("gact",gact);
			edit.putString("sdUri",sdUri);
			edit.putBoolean("spkChk",spkChk);
			edit.putFloat("spkSpd",spkSpd);
			edit.putInt("svCnt",svCnt);
			edit.putInt("opCnt",opCnt);
			edit.putInt("hpSec",hpSec);
			edit.putInt("edSec",edSec);
			edit.putInt("vwSec",vwSec);
			edit.putInt("opSec",opSec);
			edit.putInt("ftCnt",ftCnt);
			edit.putInt("Lcnt",Lcnt);
			// Only the first Lcnt entries are written. Numbered keys left over from a longer
			// earlier list stay in the file, but loading never reaches them because it stops at
			// the saved count.
			for( int i=0; i<Lcnt; i++) {
				edit.putString("Ldate"+i,Ldate[i]);
				edit.putString("Lfn"+i,Lfn[i]);
				edit.putString("Lpath"+i,Lpath[i]);
				edit.putString("Linf"+i,Linf[i]);
				edit.putInt("Lcl"+i,Lcl[i]);
			}
			edit.putInt("Fvcnt",Fvcnt);
			for( int i=0; i<Fvcnt; i++) {
				edit.putString("Fvdate"+i,Fvdate[i]);
				edit.putString("Fvfn"+i,Fvfn[i]);
				edit.putString("Fvpath"+i,Fvpath[i]);
				edit.putString("Fvinf"+i,Fvinf[i]);
				edit.putInt("Fvcl"+i,Fvcl[i]);
			}
			edit.putInt("Cpcnt",Cpcnt);
			for( int i=0; i<Cpcnt; i++) {
				edit.putString("Cpdt"+i,Cpdt[i]);
				edit.putString("Cplg"+i,Cplg[i]);
			}
			edit.putInt("Fscnt",Fscnt);
			for( int i=0; i<Fscnt; i++) {
				edit.putString("Fsdt"+i,Fsdt[i]);
				edit.putInt("Fshit"+i,Fshit[i]);
				edit.putString("Fslg"+i,Fslg[i]);
			}
			edit.putInt("FsScp",FsScp);
			edit.putInt("FsObj",FsObj);
			edit.putInt("Shcnt",Shcnt);
			for( int i=0; i<Shcnt; i++) {
				edit.putString("Shdt"+i,Shdt[i]);
				edit.putString("Shlg"+i,Shlg[i]);
			}
			edit.putInt("Fdcnt",Fdcnt);
			for( int i=0; i<Fdcnt; i++) {
				edit.putString("Fddt"+i,Fddt[i]);
				edit.putString("Fdlg"+i,Fdlg[i]);
			}

			edit.putInt("aschr",aschr);
			edit.putInt("asmin",asmin);
			edit.putBoolean("aschr_ck",aschr_ck);
			edit.putBoolean("asmin_ck",asmin_ck);
			edit.putBoolean("asmuch",asmuch);
			edit.putInt("asrec",asrec);
			edit.putBoolean("astst",astst);

			// putEv writes into the same editor, so one commit covers both groups.
			putEv(edit);
			// commit writes synchronously on the calling thread; its boolean result is not
			// checked.
			edit.commit();
        }
        else {
			// getSharedPreferences creates the "VED"+iabd file on its first commit if it does not
			// exist yet.
			SharedPreferences.Editor edit = getSharedPreferences("VED"+iabd,
										MODE_PRIVATE).edit();
			putEv(edit);
			edit.commit();
		}
    }
    /**
     * Writes the persisted subset of a settings set. Every key and type here must match the reads
     * in getEv, because a value saved under a changed type makes the matching getInt or getBoolean
     * throw, and only grid and egrd catch that.
     */
    private void putEv(SharedPreferences.Editor edit) {
		edit.putInt("Ev",Ev);
		edit.putString("EvNm",EvNm);
		edit.putString("font",font);
		edit.putString("mail",mail);
		edit.putBoolean("slep",slep);
		edit.putBoolean("stbd",stbd);
		edit.putInt("mnMg",mnMg);
		edit.putInt("dlock",dlock);
		edit.putInt("wkScr",wkScr);
		edit.putBoolean("Div",Div);
		edit.putBoolean("Dtx",Dtx);
		edit.putBoolean("Sync",Sync);
		edit.putBoolean("SbTg",SbTg);
		edit.putInt("DvPe",DvPe);
		edit.putInt("cl0",cl[0]);
		edit.putInt("cl1",cl[1]);
		edit.putInt("fsz0",fsz[0]);
		edit.putInt("fsz1",fsz[1]);
		edit.putInt("hfsz",hfsz);
		edit.putInt("hmg",hmg);
		edit.putInt("vmg",vmg);
		edit.putBoolean("clfix",clfix);
		edit.putInt("clval",clval);
		edit.putInt("lnval",lnval);
		edit.putInt("grid",grid);
		edit.putInt("grdw",grdw);
		edit.putBoolean("ruby",ruby);
		edit.putBoolean("rbErs",rbErs);
		edit.putBoolean("lfm",lfm);
		edit.putBoolean("prev",prev);
		edit.putBoolean("SbBk",SbBk);
		edit.putInt("VbPg",VbPg);
		edit.putInt("synwake",synwake);
		edit.putInt("fenc",encr);
		edit.putInt("fenw",encw);
		edit.putInt("sort",sort);

		edit.putInt("efsz",efsz);
		edit.putInt("ecsp",ecsp);
		edit.putInt("elsp",elsp);
		edit.putInt("egdw",egdw);
		edit.putInt("esz",esz);
		edit.putBoolean("ved",ved);
		edit.putInt("egrd",egrd);
		edit.putBoolean("rdIn",rdIn);
		edit.putBoolean("kb",kb);
		edit.putBoolean("eadj",eadj);
		edit.putBoolean("kbrt",kbrt);
		edit.putBoolean("erev",erev);

		edit.putInt("cltx",cltx);
		edit.putInt("clbk",clbk);
		edit.putInt("clgd",clgd);
		edit.putInt("clcu",clcu);

		edit.putInt("prClval",prClval);
		edit.putInt("prLnval",prLnval);
		edit.putInt("prCsp",prCsp);
		edit.putInt("prVmg",prVmg);
		edit.putInt("prHmg",prHmg);
		edit.putInt("prVps",prVps);
		edit.putInt("prHps",prHps);
		edit.putInt("prGrdw",prGrdw);
		edit.putInt("prGrid",prGrid);
		edit.putBoolean("prDan",prDan);
		edit.putInt("prTyp",prTyp);
		edit.putBoolean("prGoth",prGoth);
		edit.putBoolean("prBold",prBold);
		edit.putString("prFold",prFold);

		edit.putInt("dtvl",dtvl);
		edit.putBoolean("dtwk",dtwk);
		edit.putBoolean("dtkn",dtkn);
		edit.putBoolean("dthk",dthk);
		edit.putInt("dtyf",dtyf);

		edit.putBoolean("synhit",synhit);
		edit.putInt("synjst",synjst);
		edit.putBoolean("tagon",tagon);
		edit.putBoolean("tagv",tagv);
	}
}
