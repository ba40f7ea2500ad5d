/*
 * Holds rating tables for several classification schemes as parallel static arrays, plus three
 * helpers that map a Boolean to fixed strings. For each scheme the codes array has the same length
 * as its Urls and Descriptions arrays, so one index picks a code, its page and its text; index 2
 * in the ifco arrays gives 12A, the Film-12A page and the 12A description. The Portuguese and US
 * schemes have no page arrays of their own, while blankWebLinks and blankWebLinks7 have matching
 * lengths of 18 and 7. All arrays are public and mutable, so a change by any caller is seen
 * everywhere.
 */
package net.fenvero.patronlegacy;

public class RatingData {
    /**
     * Nine codes; the last three, TBC, LIVE and CLUB, are not age classes, and CLUB lines up with
     * an empty URL.
     */
    public static String[] ifcoRatingCodes = new String[] { "G", "PG", "12A", "15A", "16", "18", "TBC", "LIVE", "CLUB" };
    /**
     * Eleven codes; the three ASLIVE entries at indexes 8 to 10 share one URL and pair with the AS
     * LIVE descriptions.
     */
    public static String[] bbfcRatingCodes = new String[] { "U", "PG", "12A", "15", "18", "TBC", "LIVE", "E", "ASLIVE12A", "ASLIVE15", "ASLIVE18" };
    /**
     * Nine codes; the last, ND, pairs with an empty URL.
     */
    public static String[] spanishRatingCodes = new String[] { "A", "7", "AI", "7I", "12", "16", "18", "X", "ND" };
    /**
     * Eighteen codes: nine plain ones, then eight Q variants from TQ to T18Q, then ND; the count
     * equals that of blankWebLinks.
     */
    public static String[] portugueseRatingCodes = new String[] { "T", "M3", "M4", "M6", "M12", "M14", "M16", "M18", "M18P", "TQ", "T3Q", "T4Q", "T6Q", "T12Q", "T14Q", "T16Q", "T18Q", "ND" };
    /**
     * Twelve codes; TBC and LIVE at indexes 10 and 11 pair with the two empty strings that end
     * nzUrls.
     */
    public static String[] nzRatingCodes = new String[] { "G", "PG", "M", "R13", "R15", "R16", "R18", "RP13", "RP16", "R", "TBC", "LIVE" };
    /**
     * Seven codes, the same count as blankWebLinks7 and usDescriptions.
     */
    public static String[] usRatingCodes = new String[] { "G", "PG", "PG13", "PG16", "NC18", "NC21", "TBC" };

    /**
     * An empty string marks an entry with no page, here CLUB at index 8; indexes 6 and 7 (TBC,
     * LIVE) share one guidelines page.
     */
    public static String[] ifcoUrls = new String[] {
        "http://www.ifco.ie/en/IFCO/Pages/Film-G",
        "http://www.ifco.ie/en/IFCO/Pages/Film-PG",
        "http://www.ifco.ie/en/IFCO/Pages/Film-12A",
        "http://www.ifco.ie/en/IFCO/Pages/Film-15A",
        "http://www.ifco.ie/en/IFCO/Pages/Film-16",
        "http://www.ifco.ie/en/IFCO/Pages/Film-18",
        "http://www.ifco.ie/en/ifco/pages/guidelines",
        "http://www.ifco.ie/en/ifco/pages/guidelines", ""
    };

    /**
     * Indexes 5 and 6 (TBC, LIVE) share one decisions page, and indexes 8 to 10 share another.
     */
    public static String[] bbfcUrls = new String[] {
        "http://bbfc.co.uk/what-classification/u",
        "http://bbfc.co.uk/what-classification/pg",
        "http://bbfc.co.uk/what-classification/12a-and-12",
        "http://bbfc.co.uk/what-classification/15",
        "http://bbfc.co.uk/what-classification/18",
        "http://bbfc.co.uk/releases/latest-decisions",
        "http://bbfc.co.uk/releases/latest-decisions",
        "http://www.bbfc.co.uk/about-bbfc/faqs#F12",
        "https://www.bbfc.co.uk/industry-services/theatrical-ratings/as-live",
        "https://www.bbfc.co.uk/industry-services/theatrical-ratings/as-live",
        "https://www.bbfc.co.uk/industry-services/theatrical-ratings/as-live"
    };

    /**
     * Indexes 0 to 7 all point to one page; ND at index 8 has none.
     */
    public static String[] spanishUrls = new String[] {
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        "http://www.mecd.gob.es/cultura-mecd/areas-cultura/cine/conceptos-cine-y-audiovisual/calificacion-de-peliculas.html",
        ""
    };

    /**
     * Its length equals portugueseRatingCodes, so every index there is valid here and yields an
     * empty string.
     */
    public static String[] blankWebLinks = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

    /**
     * The first ten entries share one page; TBC and LIVE at indexes 10 and 11 get empty strings.
     */
    public static String[] nzUrls = new String[] {
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "https://www.classificationoffice.govt.nz/find-ratings/new-zealands-classification-labels",
        "",
        ""
    };

    /**
     * Its length equals usRatingCodes, so each US index yields an empty string here.
     */
    public static String[] blankWebLinks7 = new String[] { "", "", "", "", "", "", "" };

    /**
     * Each text begins with its code, so index i here describes ifcoRatingCodes[i].
     */
    public static String[] ifcoDescriptions = new String[] {
        "General - Should be suitable for children of a school going age.",
        "Parental Guidance - Will be suitable for children aged eight and over",
        "12A - Has been deemed appropriate for viewers of twelve and over",
        "15A - Has been deemed appropriate for viewers of fifteen and over",
        "16 - Suitable for persons of sixteen or over",
        "18 - Suitable for persons of eighteen or over",
        "TBC - Certification To Be Confirmed, or is not applicable",
        "LIVE - Event performed live, certification has not been given, or is not applicable",
        "CLUB - All Club films are 18+"
    };

    /**
     * Same order as bbfcRatingCodes; the AS LIVE texts at indexes 8 to 10 match the ASLIVE codes.
     */
    public static String[] bbfcDescriptions = new String[] {
        "U Universal - Suitable for all",
        "PG Parental Guidance - Some scenes may be unsuitable for younger children.",
        "12A - Suitable for 12 years and over",
        "15 - Suitable only for 15 years and over",
        "18 - Suitable only for adults",
        "TBC - Certification To Be Confirmed, or is not applicable",
        "LIVE - Event performed live, certification has not been, given, or is not applicable",
        "E - Exempt from certification.",
        "AS LIVE 12A - Live or record production for 12 years and over",
        "AS LIVE 15 - Live or record production only for 15 years and over",
        "AS LIVE 18 - Live or record production only for adults"
    };

    /**
     * Spanish-language texts in the same order as spanishRatingCodes.
     */
    public static String[] spanishDescriptions = new String[] {
        "A - Apta para todos los públicos",
        "7 - No recomendada para menores de siete años",
        "Ai - Apta para todos los públicos y especialmente recomendada para la infancia",
        "7i - No recomendada para menores de siete años y especialmente recomendada para la infancia",
        "12 - No recomendada para menores de doce años",
        "16 - No recomendada para menores de dieciséis años",
        "18 - No recomendada para menores de dieciocho años",
        "X - Película X prohibido el acceso a menores de dieciocho años",
        "N/D - No disponible"
    };

    /**
     * Portuguese-language texts indexed like portugueseRatingCodes; entries 9 to 16 describe the Q
     * variants.
     */
    public static String[] portugueseDescriptions = new String[] {
        "T - Para todos os públicos",
        "M/3 - Maiores de 3 anos",
        "M/4 - Maiores de 4 anos",
        "M/6 - Maiores de 6 anos",
        "M/12 - Maiores de 12 anos",
        "M/14 - Maiores de 14 anos",
        "M/16 - Maiores de 16 anos",
        "M/18 - Maiores de 18 anos",
        "M/18P - Maiores de 18 anos - Pornogr\ufffdfico",
        "T Q - Para todos os p\ufffdblicos QUALIDADE",
        "M/3 Q - Maiores de 3 anos QUALIDADE",
        "M/4 Q - Maiores de 4 anos QUALIDADE",
        "M/6 Q - Maiores de 6 anos QUALIDADE",
        "M/12 Q - Maiores de 12 anos QUALIDADE",
        "M/14 Q - Maiores de 14 anos QUALIDADE",
        "M/16 Q - Maiores de 16 anos QUALIDADE",
        "M/18 Q - Maiores de 18 anos QUALIDADE",
        "N/D - N\u00e3o Dispon\u00edvel"
    };

    /**
     * Same order as nzRatingCodes, ending with TBC and LIVE.
     */
    public static String[] nzDescriptions = new String[] {
        "G - Suitable for general audiences",
        "PG - Parental guidance recommended for younger viewers",
        "M - Suitable for (but not restricted to) mature audiences 16 years and up.",
        "R13 - Restricted to persons 13 years of age and over",
        "R15 - Restricted to persons 15 years of age and over",
        "R16 - Restricted to persons 16 years of age and over",
        "R18 - Restricted to persons 18 years of age and over",
        "RP13 - Restricted to persons 13 years of age and over, unless accompanied by an adult 18 years or over",
        "RP16 - Restricted to persons 16 years of age and over, unless accompanied by an adult 18 years or over",
        "R - Restricted to a particular class of persons, or for particular purposes, or both, specified by the Office of Film and Literature Classification",
        "TBC - Certification To Be Confirmed, or is not applicable",
        "LIVE - Event performed live, certification has not been given, or is not applicable"
    };

    /**
     * Display forms add hyphens, so code PG13 at index 2 pairs with PG-13 here.
     */
    public static String[] usDescriptions = new String[] {
        "G - General Audiences",
        "PG - Parental Guidance Suggested",
        "PG-13 - Under 13 requires Accompanying parent or Adult Guardian",
        "PG-16 - Under 16 requires Accompanying parent or Adult Guardian",
        "NC-18 - No One 18 and under admitted",
        "NC-21 -  No One 21 and Under admitted",
        "TBC - Certification To Be Confirmed, or is not applicable"
    };



    /**
     * true gives "1" and false "0"; a null argument throws NullPointerException when it is
     * unboxed.
     */
    public static String toFlag(Boolean value){
        return value ? ("1") : ("0");
    }

    /**
     * true gives "4" and false "2"; a null argument throws NullPointerException on unboxing.
     */
    public static String toCode(Boolean value){
        return value ? ("4") : ("2");
    }

    /**
     * Picks one of two path prefixes, each ending in a slash: true gives the first literal and
     * false gives "Android/"; null throws NullPointerException.
     */
    public static String toStorePrefix(Boolean value){
        return value ? ("Amazon/") : ("Android/");
    }

}
