// Stand-in for MoPub's ViewBinder: the ids of the views a native ad is bound to.
package com.mopub.nativeads;

/**
 * Unlike MoPub's ViewBinder, this stub keeps no extras map of further view ids, and its Builder
 * has no addExtra or addExtras.
 */
public class ViewBinder {
    public final int layoutId, titleId, textId, mainImageId, iconImageId, callToActionId, privacyInformationIconImageId;

    private ViewBinder(Builder b) {
        layoutId = b.layoutId;
        titleId = b.titleId;
        textId = b.textId;
        mainImageId = b.mainImageId;
        iconImageId = b.iconImageId;
        callToActionId = b.callToActionId;
        privacyInformationIconImageId = b.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId, textId, mainImageId, iconImageId, callToActionId, privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) { titleId = id; return this; }
        public Builder textId(int id) { textId = id; return this; }
        public Builder mainImageId(int id) { mainImageId = id; return this; }
        public Builder iconImageId(int id) { iconImageId = id; return this; }
        public Builder callToActionId(int id) { callToActionId = id; return this; }
        public Builder privacyInformationIconImageId(int id) { privacyInformationIconImageId = id; return this; }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
