/*
 * Theme-aware style bundle for the cursor tool. css() merges the shared theme stylesheet with
 * CursorTool.css and adds three class names that the widget applies to its table cells.
 */
package com.landetia.wx.openlayers.client.cursor;

import com.google.gwt.resources.client.ClientBundle;
import com.landetia.wx.theme.common.ThemeBasedCss;
import com.landetia.wx.theme.common.ThemedResources;

public interface CursorToolResources extends ThemedResources
{
	@Override
	@ClientBundle.Source({"com/landetia/wx/theme/common/ThemeBasedCss.css", "CursorTool.css"})
	public CursorToolCSS css();

	public interface CursorToolCSS extends ThemeBasedCss
	{
		String headerLabel();
		String cursorTable();
		String elementName();
	}
}
