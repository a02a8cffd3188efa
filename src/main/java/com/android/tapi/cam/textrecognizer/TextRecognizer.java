/*
 * Wraps the Firebase ML Vision text recognizers. A Builder picks on-device or cloud recognition
 * and, for the cloud case, turns a list of Language values into lowercase language hints. The
 * built TextRecognizer keeps one Firebase recognizer for its lifetime. Its process method hands
 * that recognizer a Bitmap and reports back later through an OnRecognitionListener, converting
 * each Firebase text block into the package's TextBlock wrapper. The nested Language enum, with
 * parse and getName, maps between English language names and its constants, and
 * SUPPORTED_LANGUAGES lists every constant.
 */
package com.android.tapi.cam.textrecognizer;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Both constructors are private, so instances come only from Builder; the type and the Firebase
 * recognizer are set once during construction and only read afterwards.
 */
public class TextRecognizer {
    /**
     * Shared by every process call on this object; both constructors assign it for each Type
     * value, so it is set once construction returns.
     */
    private FirebaseVisionTextRecognizer mTextRecognizer;

    /**
     * Holds every Language constant, 58 in all, in the enum's declaration order, so it has to
     * change together with the enum and its parse and getName switches.
     */
    private static final Language[] SUPPORTED_LANGUAGES = {
            Language.VI,    Language.EN,    Language.AF,    Language.SQ,
            Language.AR,    Language.HY,    Language.BE,    Language.BN,
            Language.BG,    Language.CA,    Language.ZH,    Language.HR,
            Language.CS,    Language.DA,    Language.NL,    Language.ET,
            Language.FIL,   Language.FI,    Language.FR,    Language.DE,
            Language.EL,    Language.GU,    Language.IW,    Language.HI,
            Language.HU,    Language.IS,    Language.ID,    Language.IT,
            Language.JA,    Language.KN,    Language.KM,    Language.KO,
            Language.LO,    Language.LV,    Language.LT,    Language.MK,
            Language.MS,    Language.ML,    Language.MR,    Language.NE,
            Language.NO,    Language.FA,    Language.PL,    Language.PT,
            Language.PA,    Language.RO,    Language.RU,    Language.SR,
            Language.SK,    Language.SL,    Language.ES,    Language.SV,
            Language.TE,    Language.TA,    Language.TH,    Language.TR,
            Language.UK,    Language.YI };

    /**
     * Returns the static array itself rather than a copy, so an element written into the result
     * changes what every later caller sees.
     */
    public static Language[] getSupportedLanguages() {
        return SUPPORTED_LANGUAGES;
    }


    /**
     * Records the requested recognizer kind for getType; it is not read back from the Firebase
     * recognizer.
     */
    private Type mType;
    /**
     * In both constructors LOCAL selects the on-device recognizer and COULD selects the cloud
     * recognizer.
     */
    public enum Type {
        LOCAL,
        COULD
    }

    /**
     * The only way to create a TextRecognizer: the type is fixed when the Builder is made, and the
     * language list is optional.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public static class Builder {

    private Type mType;
    /**
     * Starts empty, which makes build choose the constructor that takes no language hints.
     */
    private List<Language> mLanguageList = new ArrayList<>();

        public Builder(Type type) {
            mType = type;
        }

        /**
         * Keeps the caller's list by reference, so changes made to it before build are seen by
         * build; passing null makes build throw a NullPointerException at the size check.
         */
        public Builder setLanguageList(List<Language> languageList) {
            mLanguageList = languageList;
            return this;
        }

        /**
         * Chooses the constructor by list size: an empty list gives the plain recognizer, while a
         * list such as [EN, FIL] with type COULD gives a cloud recognizer with hints "en" and
         * "fil".
         */
        public TextRecognizer build() {
            if (mLanguageList.size() == 0) {
                return new TextRecognizer(mType);

            } else {
                return new TextRecognizer(mType, mLanguageList);
            }
        }
    }

    /**
     * Switching on a null type throws a NullPointerException, so the Builder needs a non-null
     * Type; COULD here takes the cloud recognizer with Firebase's default options.
     */
    private TextRecognizer(Type type) {
        mType = type;
        switch (type) {
            case LOCAL:
                mTextRecognizer = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
                break;

            case COULD:
                mTextRecognizer = FirebaseVision.getInstance().getCloudTextRecognizer();
                break;
        }
    }


    /**
     * Reached from build only for a non-empty list; duplicate languages are passed into the hints
     * as they are.
     */
    private TextRecognizer(Type type, List<Language> languageList) {
        mType = type;
        FirebaseVisionCloudTextRecognizerOptions.Builder builder =
                new FirebaseVisionCloudTextRecognizerOptions.Builder();
        List<String> languageHints = new ArrayList<>();
        for (Language language : languageList) {
            // Locale.ROOT keeps the lowercasing independent of the device locale; under a Turkish
            // default locale, for example, ID would become a dotless-i string instead of "id".
            languageHints.add(language.name().toLowerCase(Locale.ROOT));
        }
        switch (type) {
            case LOCAL:
                // LOCAL gets the same on-device recognizer as the one-argument constructor; the
                // hints built above reach only the COULD branch.
                mTextRecognizer = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
                break;

            case COULD:
                // The cloud recognizer receives the language list as its hints.
                mTextRecognizer = FirebaseVision.getInstance().getCloudTextRecognizer(builder.setLanguageHints(languageHints).build());
                break;
        }
    }

    public Type getType() {
        return mType;
    }

    /**
     * Returns at once; recognition runs as a Firebase Task, and the result arrives later through
     * the listener, which the anonymous callbacks hold until the task completes.
     */
    public void process(Bitmap bitmap, final OnRecognitionListener onRecognitionListener) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        // These listeners are added without an Executor, so Play services Tasks run them on the
        // main thread; listener code should not block.
        mTextRecognizer.processImage(image)
                .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                    @Override
                    public void onSuccess(FirebaseVisionText firebaseVisionText) {
                        // Wraps the Firebase blocks in their original order, so index i of this
                        // list matches index i of getTextBlocks; an image with no text yields an
                        // empty list, which still goes to onSuccess.
                        List<TextBlock> textBlocks = new ArrayList<>();
                        for (FirebaseVisionText.TextBlock textBlock : firebaseVisionText.getTextBlocks()) {
                            textBlocks.add(new TextBlock(textBlock));
                        }
                        // Called once per successful task, only after the whole list is built.
                        onRecognitionListener.onSuccess(textBlocks);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Passes on the exception from the failed task unchanged.
                        onRecognitionListener.onFailure(e);
                    }
                });
    }

    /**
     * Callback contract for process: onSuccess receives the converted blocks, and onFailure
     * receives the exception of the failed task.
     */
    public interface OnRecognitionListener {
        void onSuccess(List<TextBlock> blocks);
        void onFailure(Exception e);
    }

    /**
     * The cloud recognizer receives these constant names, lowercased, as hints, so renaming a
     * constant changes the hint that is sent.
     */
    public enum Language {
        VI,    EN,    AF,    SQ,    AR,    HY,    BE,    BN,
        BG,    CA,    ZH,    HR,    CS,    DA,    NL,    ET,
        FIL,   FI,    FR,    DE,    EL,    GU,    IW,    HI,
        HU,    IS,    ID,    IT,    JA,    KN,    KM,    KO,
        LO,    LV,    LT,    MK,    MS,    ML,    MR,    NE,
        NO,    FA,    PL,    PT,    PA,    RO,    RU,    SR,
        SK,    SL,    ES,    SV,    TE,    TA,    TH,    TR,
        UK,    YI;


        /**
         * Matches the exact English name, case-sensitively: "English" gives EN, while "english" or
         * any unlisted name leaves lang null and returns null. A null argument throws a
         * NullPointerException, because a String switch calls hashCode on it.
         */
        public static Language parse(String language) {
            Language lang = null;
            switch (language){
                case "Vietnamese":
                    lang =  VI;
                    break;
                case "English":
                    lang = EN;
                    break;
                case "Afrikaans":
                    lang = AF;
                    break;
                case "Albanian":
                    lang = SQ;
                    break;
                case "Arabic":
                    lang = AR;
                    break;
                case "Armenian":
                    lang = HY;
                    break;
                case "Belorussian":
                    lang = BE;
                    break;
                case "Bengali":
                    lang = BN;
                    break;
                case "Bulgarian":
                    lang = BG;
                    break;
                case "Catalan":
                    lang = CA;
                    break;
                case "Chinese":
                    lang = ZH;
                    break;
                case "Croatian":
                    lang = HR;
                    break;
                case "Czech":
                    lang = CS;
                    break;
                case "Danish":
                    lang = DA;
                    break;
                case "Dutch":
                    lang = NL;
                    break;
                case "Estonian":
                    lang = ET;
                    break;
                case "Filipino":
                    lang = FIL;
                    break;
                case "Finnish":
                    lang = FI;
                    break;
                case "French":
                    lang = FR;
                    break;
                case "German":
                    lang = DE;
                    break;
                case "Greek":
                    lang = EL;
                    break;
                case "Gujarati":
                    lang = GU;
                    break;
                case "Hebrew":
                    lang = IW;
                    break;
                case "Hindi":
                    lang = HI;
                    break;
                case "Hungarian":
                    lang = HU;
                    break;
                case "Icelandic":
                    lang = IS;
                    break;
                case "Indonesian":
                    lang = ID;
                    break;
                case "Italian":
                    lang = IT;
                    break;
                case "Japanese":
                    lang = JA;
                    break;
                case "Kannada":
                    lang = KN;
                    break;
                case "Khmer":
                    lang = KM;
                    break;
                case "Korean":
                    lang = KO;
                    break;
                case "Lao":
                    lang = LO;
                    break;
                case "Latvian":
                    lang = LV;
                    break;
                case "Lithuanian":
                    lang = LT;
                    break;
                case "Macedonian":
                    lang = MK;
                    break;
                case "Malay":
                    lang = MS;
                    break;
                case "Malayalam":
                    lang = ML;
                    break;
                case "Marathi":
                    lang = MR;
                    break;
                case "Nepali":
                    lang = NE;
                    break;
                case "Norwegian":
                    lang = NO;
                    break;
                case "Persian":
                    lang = FA;
                    break;
                case "Polish":
                    lang = PL;
                    break;
                case "Portuguese":
                    lang = PT;
                    break;
                case "Punjabi":
                    lang = PA;
                    break;
                case "Romanian":
                    lang = RO;
                    break;
                case "Russian":
                    lang = RU;
                    break;
                case "Serbian":
                    lang = SR;
                    break;
                case "Slovak":
                    lang = SK;
                    break;
                case "Slovenian":
                    lang = SL;
                    break;
                case "Spanish":
                    lang = ES;
                    break;
                case "Swedish":
                    lang = SV;
                    break;
                case "Telugu":
                    lang = TE;
                    break;
                case "Tamil":
                    lang = TA;
                    break;
                case "Thai":
                    lang = TH;
                    break;
                case "Turkish":
                    lang = TR;
                    break;
                case "Ukrainian":
                    lang = UK;
                    break;
                case "Yiddish":
                    lang = YI;
                    break;
            }
            return lang;
        }

        /**
         * Inverse of parse: for each constant c, parse(getName(c)) returns c; for example
         * getName(IW) is "Hebrew" and parse("Hebrew") is IW. A null argument throws a
         * NullPointerException at the switch.
         */
        public static String getName(Language language) {
            switch (language) {
                case VI:
                    return "Vietnamese";
                case EN:
                    return "English";
                case AF:
                    return "Afrikaans";
                case SQ:
                    return "Albanian";
                case AR:
                    return "Arabic";
                case HY:
                    return "Armenian";
                case BE:
                    return "Belorussian";
                case BN:
                    return "Bengali";
                case BG:
                    return "Bulgarian";
                case CA:
                    return "Catalan";
                case ZH:
                    return "Chinese";
                case HR:
                    return "Croatian";
                case CS:
                    return "Czech";
                case DA:
                    return "Danish";
                case NL:
                    return "Dutch";
                case ET:
                    return "Estonian";
                case FIL:
                    return "Filipino";
                case FI:
                    return "Finnish";
                case FR:
                    return "French";
                case DE:
                    return "German";
                case EL:
                    return "Greek";
                case GU:
                    return "Gujarati";
                case IW:
                    return "Hebrew";
                case HI:
                    return "Hindi";
                case HU:
                    return "Hungarian";
                case IS:
                    return "Icelandic";
                case ID:
                    return "Indonesian";
                case IT:
                    return "Italian";
                case JA:
                    return "Japanese";
                case KN:
                    return "Kannada";
                case KM:
                    return "Khmer";
                case KO:
                    return "Korean";
                case LO:
                    return "Lao";
                case LV:
                    return "Latvian";
                case LT:
                    return "Lithuanian";
                case MK:
                    return "Macedonian";
                case MS:
                    return "Malay";
                case ML:
                    return "Malayalam";
                case MR:
                    return "Marathi";
                case NE:
                    return "Nepali";
                case NO:
                    return "Norwegian";
                case FA:
                    return "Persian";
                case PL:
                    return "Polish";
                case PT:
                    return "Portuguese";
                case PA:
                    return "Punjabi";
                case RO:
                    return "Romanian";
                case RU:
                    return "Russian";
                case SR:
                    return "Serbian";
                case SK:
                    return "Slovak";
                case SL:
                    return "Slovenian";
                case ES:
                    return "Spanish";
                case SV:
                    return "Swedish";
                case TE:
                    return "Telugu";
                case TA:
                    return "Tamil";
                case TH:
                    return "Thai";
                case TR:
                    return "Turkish";
                case UK:
                    return "Ukrainian";
                case YI:
                    return "Yiddish";
            }
            // Java does not treat a switch over an enum as exhaustive, so a return is required
            // after it; each current constant already returns inside the switch.
            return "";
        }

    }
}
