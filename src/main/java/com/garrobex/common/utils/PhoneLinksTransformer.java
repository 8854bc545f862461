/*
 * Finds phone numbers in text with libphonenumber and turns each one into a tel: link. match
 * records the start and end of every number found as a MatchSpec owned by this transformer.
 * transform then wraps the text for a match in an anchor whose href holds the normalized number,
 * while the visible text stays unchanged.
 */
package com.garrobex.common.utils;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;
import java.util.Locale;

/**
 * Links transformer that detects possible phone numbers in text.
 */
public class PhoneLinksTransformer extends LinksTransformerBase {

    private static PhoneNumberUtil sPhoneUtil;

    public PhoneLinksTransformer() {
        if (sPhoneUtil == null) {
            sPhoneUtil = PhoneNumberUtil.getInstance();
        }
    }

    @Override
    public boolean match(String s, List<MatchSpec> matchSpecs) {
        boolean hasMatch = false;
        // Numbers without a country code are read against the region of the device locale, and
        // only numbers valid for their region count; Long.MAX_VALUE puts no limit on attempts.
        Iterable<PhoneNumberMatch> matches = sPhoneUtil.findNumbers(s,
                Locale.getDefault().getCountry(),
                PhoneNumberUtil.Leniency.VALID,
                Long.MAX_VALUE);
        for (PhoneNumberMatch match : matches) {
            MatchSpec.add(matchSpecs, match.start(), match.end(), this);
            hasMatch = true;
        }
        return hasMatch;
    }

    @Override
    public String transform(String uncorrected, MatchSpec matchSpec) {
        if (uncorrected == null) return null;
        String urlBase = getStringToTransform(uncorrected, matchSpec);
        StringBuilder link = new StringBuilder();
        String normalized = TextUtilities.normalizePhoneNumber(urlBase);
        link.append("<a href='tel:").append(normalized).append("'>").append(urlBase).append("</a>");
        return link.toString();
    }
}
