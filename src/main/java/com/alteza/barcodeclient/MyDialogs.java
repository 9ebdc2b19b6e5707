/*
 * Builds and shows alert dialogs for error, success, information and yes/no questions. Each int
 * overload resolves a string resource through the Context and delegates to its String overload.
 * Error, ok and info dialogs share ShowDialog, differing only in icon and title, with one Close
 * button wired to the caller's listener. The question dialog builds its own two-button dialog.
 */
package com.alteza.barcodeclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class MyDialogs
{
	// ####################################################
	// PUBLIC METHOD
	public static void ShowErrorDialog(int msg,
			Context c,
			OnClickListener l)
	{
		ShowErrorDialog(c.getString(msg),c,l);
	}

	public static void ShowErrorDialog(String sMsg,
			Context c,
			OnClickListener l)
	{
		ShowDialog(sMsg,
				R.drawable.icon_error,
				R.string.msg_error,
				c,
				l);
	}

	public static void ShowOkDialog(int msg,
			Context c,
			OnClickListener l)
	{
		ShowOkDialog(c.getString(msg),c,l);
	}

	public static void ShowOkDialog(String sMsg,
			Context c,
			OnClickListener l)
	{
		ShowDialog(sMsg,
				R.drawable.icon_ok,
				R.string.msg_ok,
				c,
				l);
	}

	public static void ShowInfoDialog(int msg,
			Context c,
			OnClickListener l)
	{
		ShowInfoDialog(c.getString(msg),c,l);
	}

	public static void ShowInfoDialog(String sMsg,
			Context c,
			OnClickListener l)
	{
		ShowDialog(sMsg,
				R.drawable.icon_info,
				R.string.msg_info,
				c,
				l);
	}

	public static void ShowQuestionDialog(int msg,
			Context c,
			OnClickListener clYes,
			OnClickListener clNo)
	{
		ShowQuestionDialog(c.getString(msg),c,clYes,clNo);
	}

	public static void ShowQuestionDialog(String sMsg,
			Context c,
			OnClickListener clYes,
			OnClickListener clNo)
	{	
		AlertDialog alertDialog = new AlertDialog.Builder(c).create();
		alertDialog.setIcon(R.drawable.icon_question);
		alertDialog.setTitle(R.string.msg_question);
		alertDialog.setMessage(sMsg);
		// Yes goes on the neutral slot and No on the second (negative) slot, so a shared listener
		// can tell them apart by the which argument.
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				c.getString(R.string.msg_yes),
				clYes);
		alertDialog.setButton2(c.getString(R.string.msg_no),
				clNo);
		// show returns at once; the answer reaches the caller only through clYes or clNo.
		alertDialog.show();

	}
	// ####################################################
	// PRIVATE METHOD
	private static void ShowDialog(String sMsg,
			int icon,
			int title,
			Context c,
			OnClickListener l)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(c).create();
		alertDialog.setIcon(icon);
		alertDialog.setTitle(title);
		alertDialog.setMessage(sMsg);
		// The button dismisses the dialog after calling l, and a null l leaves it as a plain
		// close.
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				c.getString(R.string.msg_close),
				l);
		alertDialog.show();
		
	}
}
