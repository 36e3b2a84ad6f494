package com.evberel.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.evberel.enums.InputMode;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.Packet;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.PictureAnnotationTouchImageView;
import com.evberel.ui.TouchImageView;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.TextBox;

import java.util.ArrayList;

/**
 * Drawing helpers: signature strokes from packets, the demo marking, and a document page with
 * its fields, tasks and annotations.
 */
public class Draw {

	/** Packets captured without pressure carry this constant; they are drawn at full thickness. */
	private static final float PRESSURE_CONSTANT = 100;
	/** Captured pressures are stored as the device pressure (0..1) times this factor. */
	private static final float PRESSURE_SCALE = 1024.0f;

	/**
	 * Repaints a signature from its packets onto the canvas. A packet with pressure 0 ends the
	 * stroke (pen up), the next one starts a new stroke. The width is the thickness for packets
	 * with the constant pressure 100, otherwise thickness * pressure / 1024, as SigView draws it
	 * live. colors holds one colour per packet. The offsets are added to every packet, since the
	 * packets were stored with the signature-area offset subtracted.
	 */
	public static void rePaintSignature(Canvas canvas, Paint paint, Path path, ArrayList<Packet> packets, int[] colors, float thickness,
	                                    float horizontalOffset, float verticalOffset) {
		if (canvas == null || paint == null || packets == null || packets.isEmpty())
			return;

		if (path == null)
			path = new Path();
		path.reset();

		boolean strokeOpen = false;
		boolean strokeHasSegment = false;
		float lastX = 0;
		float lastY = 0;

		for (int i = 0; i < packets.size(); i++) {
			Packet packet = packets.get(i);
			if (packet == null)
				continue;

			float x = packet.getXF() + horizontalOffset;
			float y = packet.getYF() + verticalOffset;
			float pressure = packet.getPressureF();
			int color = (colors != null && i < colors.length) ? colors[i] : paint.getColor();

			if (pressure <= 0) {
				// pen up: the stroke is finished at this position
				if (strokeOpen)
					finishStroke(canvas, paint, path, x, y, strokeHasSegment || x != lastX || y != lastY);
				strokeOpen = false;
				strokeHasSegment = false;
				continue;
			}

			float width = (pressure == PRESSURE_CONSTANT) ? thickness : thickness * (pressure / PRESSURE_SCALE);

			if (!strokeOpen) {
				paint.setColor(color);
				paint.setStrokeWidth(width);
				path.reset();
				path.moveTo(x, y);
				strokeOpen = true;
				strokeHasSegment = false;
			} else if (paint.getColor() != color || paint.getStrokeWidth() != width) {
				// a new width or colour starts a new path at the last point, as the live drawing does
				path.quadTo(lastX, lastY, x, y);
				canvas.drawPath(path, paint);
				paint.setColor(color);
				paint.setStrokeWidth(width);
				path.reset();
				path.moveTo(x, y);
				strokeHasSegment = true;
			} else {
				// smoothed like the live stroke: a quadratic curve through the midpoints
				path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
				strokeHasSegment = true;
			}

			lastX = x;
			lastY = y;
		}

		// a signature whose last stroke has no closing packet
		if (strokeOpen)
			finishStroke(canvas, paint, path, lastX, lastY, strokeHasSegment);

		path.reset();
	}

	/** Ends the stroke at x, y (the smoothed path ends at a midpoint until then). */
	private static void finishStroke(Canvas canvas, Paint paint, Path path, float x, float y, boolean hasSegment) {
		if (hasSegment) {
			path.lineTo(x, y);
			canvas.drawPath(path, paint);
		} else {
			// a single tap is drawn as a dot of the stroke width
			Paint.Style style = paint.getStyle();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(x, y, Math.max(paint.getStrokeWidth() / 2, 1), paint);
			paint.setStyle(style);
		}
		path.reset();
	}

	/**
	 * Marks a signature image as made with the demo certificate. Nothing is drawn otherwise. The
	 * given paint is left as it was.
	 */
	public static void generateDemoUsageForSignature(boolean useDemoCertificate, Bitmap bitmap, Paint paint, Canvas canvas) {
		if (!useDemoCertificate || bitmap == null || canvas == null)
			return;

		CanvasHelper.drawWatermark(canvas);
	}

	/**
	 * Loads the page image of the reference as a mutable bitmap and sets it on the canvas.
	 * Returns null when the file can't be read.
	 */
	public static Bitmap prepareBackgroundCanvas(Canvas canvas, BitmapReference bitmapRef) {
		if (canvas == null || bitmapRef == null || bitmapRef.getPath2File() == null)
			return null;

		if (Bitmaps.sBitmapOpts == null)
			Bitmaps.initBitmapFactoryOptions();

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(bitmapRef.getPath2File(), Bitmaps.sBitmapOpts);
			if (bitmap == null) {
				SIGNificantLog.d("Draw, prepareBackgroundCanvas, could not decode " + bitmapRef.getPath2File());
				return null;
			}
			if (!bitmap.isMutable())
				bitmap = Bitmaps.convertToMutable(bitmap, Bitmaps.sBitmapOpts.inPreferredConfig);
		} catch (OutOfMemoryError e) {
			SIGNificantLog.d("Draw, prepareBackgroundCanvas, out of memory for " + bitmapRef.getPath2File());
			return null;
		}

		canvas.setBitmap(bitmap);
		return bitmap;
	}

	/**
	 * Draws the form fields, text annotations, signature, picture and reading task rectangles of
	 * one page (0-based page index, document reference number), and the freehand annotations.
	 * With a bitmap reference the page image is loaded into a new bitmap, everything is drawn in
	 * page pixels (the document rects) and that bitmap is returned. Without it the canvas is the
	 * view's, everything is drawn at its screen position under the page matrix, and null is
	 * returned. The edit texts follow the active text field and annotation.
	 */
	public static Bitmap prepareBackgroundImage(Canvas canvas, BitmapReference bitmapRef, int page, int docRef, Matrix matrix, InputMode inputMode,
	                                            ArrayList<PdfFormsGroup> formsGroups,
	                                            ArrayList<TextAnnotation> textAnnotations,
	                                            ArrayList<SignatureRectangle> sigRects,
	                                            ArrayList<PictureRectangle> pictureRects,
	                                            PictureAnnotationTouchImageView pictureAnnotationView,
	                                            ArrayList<ReadingTaskRectangle> readingRects,
	                                            PdfFormField aktFormField,
	                                            EditText formFillingEditText,
	                                            EditText textInput,
	                                            ArrayList<FreehandAnnotation> freehandAnnotations) {
		if (canvas == null)
			return null;

		Bitmap bitmap = null;
		final boolean onScreen = (bitmapRef == null);
		if (!onScreen) {
			bitmap = prepareBackgroundCanvas(canvas, bitmapRef);
			if (bitmap == null)
				return null;
		}

		final int onePage = page + 1;
		Paint framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(onScreen ? 3 : 2);
		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);

		// form fields
		if (formsGroups != null) {
			for (PdfFormsGroup group : formsGroups) {
				if (group == null || group.getFormFields() == null)
					continue;
				for (PdfFormField field : group.getFormFields()) {
					if (field == null || field.getPositionPageIndex() != page || field.getDocRefNumber() != docRef)
						continue;
					drawFormField(canvas, field, onScreen, field == aktFormField, framePaint, fillPaint);
				}
			}
		}

		// text annotations
		if (textAnnotations != null) {
			Paint textPaint = new Paint();
			for (TextAnnotation annotation : textAnnotations) {
				if (annotation == null || !annotation.mValid || annotation.mPage != onePage || annotation.mDocRefNumber != docRef
						|| annotation.mText == null || annotation.mDocPos == null || annotation.mPaint == null)
					continue;
				textPaint.set(annotation.mPaint);
				float docTextSize = annotation.mPaint.getTextSize() * TouchImageView.getScaleFromMatrix(annotation.mDocmatrix);
				float[] pos = new float[] { annotation.mDocPos[0], annotation.mDocPos[1] };
				if (onScreen && matrix != null) {
					matrix.mapPoints(pos);
					textPaint.setTextSize(docTextSize * TouchImageView.getScaleFromMatrix(matrix));
				} else {
					textPaint.setTextSize(docTextSize);
				}
				canvas.drawText(annotation.mText, pos[0], pos[1], textPaint);
			}
		}

		// signature fields
		if (sigRects != null) {
			for (SignatureRectangle rect : sigRects) {
				if (rect == null || rect.getPage() != onePage || rect.getDocRefNumber() != docRef)
					continue;
				RectF r = onScreen ? rect.getScreenRect() : rect.getDocRect();
				drawTaskRect(canvas, r, rect.mIsEnabled, rect.mIsCompleted, rect.mRequired, rect.isSelected(), framePaint, fillPaint);
			}
		}

		// picture fields: a taken picture is shown in its field
		if (pictureRects != null) {
			for (PictureRectangle rect : pictureRects) {
				if (rect == null || rect.getPage() != onePage || rect.getDocRefNumber() != docRef)
					continue;
				RectF r = onScreen ? rect.getScreenRect() : rect.getPictureRect();
				if (r == null || r.isEmpty())
					continue;
				if (rect.mPictureImageBytes != null && rect.mPictureImageBytes.length > 0) {
					Bitmap picture = BitmapFactory.decodeByteArray(rect.mPictureImageBytes, 0, rect.mPictureImageBytes.length);
					if (picture != null) {
						canvas.drawBitmap(picture, null, r, null);
						picture.recycle();
					}
				}
				drawTaskRect(canvas, r, rect.mIsEnabled, rect.mIsCompleted, rect.mIsRequired, rect.isSelected(), framePaint, fillPaint);
			}
		}

		// reading tasks
		if (readingRects != null) {
			for (ReadingTaskRectangle rect : readingRects) {
				if (rect == null || rect.getPage() != onePage || rect.getDocRefNumber() != docRef)
					continue;
				RectF r = onScreen ? rect.getScreenRect() : rect.getDocRect();
				drawTaskRect(canvas, r, rect.mIsEnabled, rect.isCompleted(), rect.mRequired, rect.isSelected(), framePaint, fillPaint);
			}
		}

		// freehand annotations
		if (freehandAnnotations != null) {
			Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			inkPaint.setStyle(Paint.Style.STROKE);
			inkPaint.setStrokeJoin(Paint.Join.ROUND);
			inkPaint.setStrokeCap(Paint.Cap.ROUND);
			for (FreehandAnnotation annotation : freehandAnnotations) {
				if (annotation == null || annotation.isEmpty() || annotation.getPageIndex() != page || annotation.getDocRefNumber() != docRef)
					continue;
				Path inkPath = annotation.toDocPathsPixel(true);
				float width = annotation.getThicknessPixel();
				if (onScreen && matrix != null) {
					inkPath.transform(matrix);
					width *= TouchImageView.getScaleFromMatrix(matrix);
				}
				inkPaint.setColor(annotation.getColor());
				inkPaint.setStrokeWidth(width);
				canvas.drawPath(inkPath, inkPaint);
			}
		}

		// the open editors follow their field on screen
		if (onScreen) {
			if (aktFormField != null && formFillingEditText != null && aktFormField.getPositionPageIndex() == page
					&& aktFormField.getDocRefNumber() == docRef)
				updateFormFillingEditText(formFillingEditText, aktFormField.getScreenRect(), aktFormField.getPaint().getTextSize());
			if (textInput != null && textAnnotations != null) {
				for (TextAnnotation annotation : textAnnotations) {
					if (annotation != null && annotation.mSelected && annotation.mPage == onePage && annotation.mDocRefNumber == docRef)
						updateTextAnnotationEditText(textInput, annotation.mScreenRect, annotation.mPaint.getTextSize());
				}
			}
		}

		return bitmap;
	}

	private static void drawTaskRect(Canvas canvas, RectF r, boolean enabled, boolean completed, boolean required, boolean selected,
	                                 Paint framePaint, Paint fillPaint) {
		if (r == null || r.isEmpty())
			return;

		int color;
		if (!enabled)
			color = ContextCompat.getColor(AppContext.mContext, R.color.draw_task_disabled);
		else if (completed)
			color = ContextCompat.getColor(AppContext.mContext, R.color.draw_task_completed);
		else if (required)
			color = ContextCompat.getColor(AppContext.mContext, R.color.draw_task_required);
		else
			color = ContextCompat.getColor(AppContext.mContext, R.color.draw_task_optional);

		if (!completed) {
			fillPaint.setColor(color);
			fillPaint.setAlpha(selected ? 0x60 : 0x30);
			canvas.drawRect(r, fillPaint);
		}
		framePaint.setColor(selected ? ContextCompat.getColor(AppContext.mContext, R.color.draw_task_selected) : color);
		canvas.drawRect(r, framePaint);
	}

	private static void drawFormField(Canvas canvas, PdfFormField field, boolean onScreen, boolean active, Paint framePaint, Paint fillPaint) {
		RectF r = onScreen ? field.getScreenRect() : field.getDocRect();
		if (r == null || r.isEmpty())
			return;

		if (onScreen) {
			int color = ContextCompat.getColor(AppContext.mContext,
					field.isReadonly() ? R.color.draw_task_disabled : (field.isRequired() && !field.isFilled() ? R.color.draw_task_required : R.color.draw_formfield));
			fillPaint.setColor(color);
			fillPaint.setAlpha(active || field.isSelected() ? 0x50 : 0x20);
			canvas.drawRect(r, fillPaint);
			framePaint.setColor(active || field.isSelected() ? ContextCompat.getColor(AppContext.mContext, R.color.draw_task_selected) : color);
			canvas.drawRect(r, framePaint);
		}

		Paint textPaint = new Paint(field.getPaint());
		textPaint.setAntiAlias(true);
		if (!onScreen)
			textPaint.setTextSize(field.getDocTextSize());

		String value = null;
		boolean checked = false;
		if (field instanceof TextBox) {
			value = ((TextBox) field).getValueOnScreen();
			if (value != null && ((TextBox) field).isPassword())
				value = value.replaceAll(".", "*");
		} else if (field instanceof ComboBox) {
			ComboBox comboBox = (ComboBox) field;
			if (comboBox.isCustomValueSelectedOnScreen())
				value = comboBox.getCustomValueOnScreen();
			else if (comboBox.getItems() != null) {
				for (int i = 0; i < comboBox.getItems().size() && value == null; i++) {
					if (comboBox.getItems().get(i).isSelectedOnScreen())
						value = comboBox.getItems().get(i).getValue();
				}
			}
		} else if (field instanceof ListBox) {
			ListBox listBox = (ListBox) field;
			int index = listBox.getFirstSelectedItemIndex();
			String[] titles = listBox.getItemTitles();
			if (index >= 0 && titles != null && index < titles.length)
				value = titles[index];
		} else if (field instanceof CheckBox) {
			checked = ((CheckBox) field).isCheckedOnScreen();
		} else if (field instanceof RadioButton) {
			checked = ((RadioButton) field).isCheckedOnScreen();
		}

		if (checked) {
			// a cross in the box
			Paint crossPaint = new Paint(textPaint);
			crossPaint.setStyle(Paint.Style.STROKE);
			crossPaint.setStrokeWidth(Math.max(2, Math.min(r.width(), r.height()) / 10));
			float inset = Math.min(r.width(), r.height()) / 5;
			canvas.drawLine(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset, crossPaint);
			canvas.drawLine(r.left + inset, r.bottom - inset, r.right - inset, r.top + inset, crossPaint);
		} else if (value != null && !value.isEmpty()) {
			canvas.save();
			canvas.clipRect(r);
			float baseline = r.top + (r.height() + textPaint.getTextSize()) / 2 - textPaint.descent() / 2;
			canvas.drawText(value, r.left + 2, Math.min(baseline, r.bottom - textPaint.descent()), textPaint);
			canvas.restore();
		}
	}

	/** The edit text for a text field takes the field's text size on screen. */
	public static void updateFormFillingEditText(EditText editText, RectF screenRect, float textSize) {
		updateEditText(editText, screenRect, textSize);
	}

	/** The edit text for a text annotation takes the annotation's text size on screen. */
	public static void updateTextAnnotationEditText(EditText editText, RectF screenRect, float textSize) {
		updateEditText(editText, screenRect, textSize);
	}

	private static void updateEditText(EditText editText, RectF screenRect, float textSize) {
		if (editText == null || screenRect == null || textSize <= 0)
			return;

		if (editText.getTextSize() != textSize)
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
}
