package com.lannonia.api.gui;

/// Stateless binder between the measurement callbacks and the render context's
/// shared measurement context, which is opened around each call.
final class GuiComponentMeasureDispatch {

	enum Kind {
		WIDTH,
		HEIGHT,
		MIN_WIDTH,
		BASELINE,
		LAST_BASELINE,
		HEIGHT_FOR_WIDTH
	}

	private GuiComponentMeasureDispatch() {
	}

	/**
	 * The measurement context is opened around each call and closed even on failure. The width
	 * argument is used only for HEIGHT_FOR_WIDTH.
	 */
	static float measure(GuiComponent<?> component, GuiRenderContext context, Kind kind, float width) {
		GuiMeasureContext measure = context.measureContext;
		measure.begin();
		try {
			return switch (kind) {
				case WIDTH -> component.measurePreferredWidth(measure);
				case HEIGHT -> component.measurePreferredHeight(measure);
				case MIN_WIDTH -> component.measureMinContentWidth(measure);
				case BASELINE -> component.measureBaseline(measure);
				case LAST_BASELINE -> component.measureLastBaseline(measure);
				case HEIGHT_FOR_WIDTH -> component.measureHeightForWidth(measure, width);
			};
		} finally {
			measure.end();
		}
	}
}
