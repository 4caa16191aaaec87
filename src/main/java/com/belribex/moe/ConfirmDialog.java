/*
 * Shows a rounded dialog with a message and either one or two styled buttons, and passes button
 * clicks to listeners set by the caller. The constructors only store the texts. onCreate builds
 * the views when the dialog is first shown, so confirmListener and cancelListener may be assigned
 * at any time before a click. A click on any of the three buttons dismisses the dialog before the
 * matching listener, if set, is called.
 */
package com.belribex.moe;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 确认对话框
 * 
 */

final public class ConfirmDialog extends Dialog implements View.OnClickListener
{

	private String message,
			firstButtonText,
			secondButtonText;
    private Context context;

	public ConfirmDialog( final Context context, final String message ){

		// Takes both labels from string resources, so the two-button layout is used unless the
		// first of those strings is empty.
		this( context, message, context.getString( R.string.bh ), context.getString( R.string.bi ) );
	}

	public ConfirmDialog( final Context context, final String message, final String firstButtonText, final String secondButtonText )
	{

		super( context, R.style.dn );

		this.message = message;
		this.firstButtonText = firstButtonText;
		this.secondButtonText = secondButtonText;
        this.context = context;
	}

    @Override
    protected final void onCreate( final Bundle bundle ){

        super.onCreate( bundle );

        setContentView( R.layout.ap );

        LinearLayout content = findViewById( R.id.f7 );

        // The content panel gets a rounded background whose corner radius comes from an integer
        // resource.
        DrawableBuilder.gradientBuilder().solidColor( "" ).cornerRadius( context, context.getResources().getInteger( R.integer.l ) ).applyTo( content );

        ( (TextView)findViewById( R.id.jo ) ).setText( message );

        TextView confirmButton;
        // An empty or null first text selects single-button mode: view je is hidden, and view jv
        // is made visible to show the second text.
        if ( TextUtils.isEmpty( firstButtonText ) )
        {
            findViewById( R.id.je ).setVisibility( View.GONE );

            confirmButton = findViewById( R.id.jv );
            confirmButton.setVisibility( View.VISIBLE );
            DrawableBuilder.gradientBuilder().solidColor( context.getResources().getColor( R.color.ct ) ).cornerRadius( context, context.getResources().getInteger( R.integer.i ) ).applyTo( confirmButton );
            confirmButton.setText( secondButtonText );
            confirmButton.setOnClickListener( this );
        }
        else
        {
            // In two-button mode, jg carries the first text and ju the second, and each gets its
            // own gradient and stroke.
            confirmButton = findViewById( R.id.jg );
            DrawableBuilder.gradientBuilder().gradient( GradientDrawable.Orientation.TR_BL, context.getResources().getColor( R.color.cv ), context.getResources().getColor( R.color.cu ) ).cornerRadius( context, context.getResources().getInteger( R.integer.i ) ).stroke( context, context.getResources().getInteger( R.integer.j ), context.getResources().getColor( R.color.cw ) ).applyTo( confirmButton );
            confirmButton.setText( firstButtonText );
            confirmButton.setOnClickListener( this );

            TextView cancelButton = findViewById( R.id.ju );
            DrawableBuilder.gradientBuilder().gradient( GradientDrawable.Orientation.TR_BL, context.getResources().getColor( R.color.cy ), context.getResources().getColor( R.color.cx ) ).cornerRadius( context, context.getResources().getInteger( R.integer.i ) ).stroke( context, context.getResources().getInteger( R.integer.k ), context.getResources().getColor( R.color.cz ) ).applyTo( cancelButton );
            cancelButton.setText( secondButtonText );
            cancelButton.setOnClickListener( this );
        }

    }

    /**
     * Callers set these directly; when one is null, a click only dismisses the dialog.
     */
    public View.OnClickListener confirmListener,
            cancelListener;

	@Override
	public final void onClick( final View v )
	{

		switch ( v.getId() )
		{

			// jg shows firstButtonText and goes to cancelListener, while jv and ju both show
			// secondButtonText and go to confirmListener.
			case R.id.jg:

				dismiss();

				if ( cancelListener != null )
					cancelListener.onClick( v );
				break;
			case R.id.jv:
			case R.id.ju:

				// The dialog is dismissed first, so a listener that opens another dialog does so
				// after this one is gone.
				dismiss();

				if ( confirmListener != null )
					confirmListener.onClick( v );
			default:
				break;
		}
	}

}
