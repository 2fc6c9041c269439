package to.pelrilor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.Vector;

/**
 * Lets the user switch between the spray and the texture patterns, shown as thumbnails from the
 * assets "spray/" with the selected one on a coloured background, and set the spray's alpha and
 * size. Every change is reported at once and the dialog stays open.
 */
public class CasePattern extends Dialog {
	/**
	 * Background behind the selected thumbnail; the others get white.
	 */
	private static final int SELECTED = 0xFF33B5E5;

	@SuppressWarnings("unchecked")
	private Vector<SprayFiles>[] files = new Vector[2];
	private SprayFiles selected;
	private int type;
	private int alpha;
	private int size;
	private CasePatternListener listener;
	private LinearLayout list;

	public CasePattern(Context context) {
		super(context);
	}

	public interface CasePatternListener {
		public void onChoosePattern(SprayFiles sf, int type);
		public void onAlphaChange(int newvalue);
		public void onSizeChange(int newvalue);
	}

	/** type 0 is the spray list, 1 the texture list. */
	public void initSpray(Vector<SprayFiles> files, int type) {
		// The list for a type must be set before that type is shown, or showList fails on a null
		// list.
		this.files[type] = files;
	}

	public void setSprayAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setSpraySize(int size) {
		this.size = size;
	}

	public void setCasePatternListener(CasePatternListener l) {
		listener = l;
	}

	public void setPatternType(int type) {
		this.type = type;
	}

	public void setSelectedPattern(SprayFiles sf) {
		selected = sf;
	}

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setTitle(R.string.pattern);
		setContentView(R.layout.casepattern);
		list = (LinearLayout) findViewById(R.id.patternlist);

		RadioGroup group = (RadioGroup) findViewById(R.id.patterntype);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showList(checkedId == R.id.patterntexture ? 1 : 0);
			}
		});
		// The listener is set first so that this check can fill the list for the starting type.
		group.check(type == 1 ? R.id.patterntexture : R.id.patternspray);

		SeekBar alphabar = (SeekBar) findViewById(R.id.patternalpha);
		// The progress is set before the listener, so the starting value is not reported back.
		alphabar.setProgress(alpha);
		alphabar.setOnSeekBarChangeListener(new Change() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// There is no null check: a listener must be set before the dialog is used.
				listener.onAlphaChange(progress);
			}
		});

		// The bar runs from 0 and the size from 1.
		SeekBar sizebar = (SeekBar) findViewById(R.id.patternsize);
		// Example: size 1 is progress 0, and progress 9 reports size 10.
		sizebar.setProgress(size - 1);
		sizebar.setOnSeekBarChangeListener(new Change() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				listener.onSizeChange(progress + 1);
			}
		});
	}

	/** Fills the list with the thumbnails of one type; a tap selects and reports one. */
	private void showList(final int type) {
		list.removeAllViews();
		// Thumbnails are 48dp square. At density 2 that is 96px with a pad of 8px.
		int pixel_dp = Math.round(48 * getContext().getResources().getDisplayMetrics().density);
		// The padding and the margins let the background show round each thumbnail.
		int pad = pixel_dp / 12;
		for (final SprayFiles sf : files[type]) {
			ImageView imgview = new ImageView(getContext());
			try {
				// An asset that fails to load leaves a blank thumbnail that can still be tapped.
				imgview.setImageDrawable(Drawable.createFromStream(getContext().getAssets().open("spray/" + sf.file), null));
			} catch (Exception e) {
				e.printStackTrace();
			}
			imgview.setBackgroundColor(sf == selected ? SELECTED : Color.WHITE);
			imgview.setPadding(pad, pad, pad, pad);
			imgview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected = sf;
					listener.onChoosePattern(sf, type);
					// The list is rebuilt so the highlight moves to the new choice; every
					// thumbnail is loaded again.
					showList(type);
				}
			});
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(pixel_dp, pixel_dp);
			lparam.setMargins(pad, pad, pad, pad);
			list.addView(imgview, lparam);
		}
	}

	/**
	 * Empty start and stop handlers, so each bar above only supplies onProgressChanged.
	 */
	private abstract static class Change implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	}
}
