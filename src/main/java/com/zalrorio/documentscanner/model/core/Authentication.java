/*
 * Gates app features by the current user's role, NORMAL or VIP, through a single shared instance.
 * OCR use is counted in preferences under one key: increaseOCRUsingTime adds one, the usability
 * and remaining-count checks compare it with a per-role cap, and the PDF-password check resets it
 * for VIP users. Folder creation is limited by counting rows in the folder table for non-VIP
 * users. The role lives only in memory and starts as NORMAL until setRole changes it.
 */
package com.zalrorio.documentscanner.model.core;

import com.zalrorio.documentscanner.model.db.tables.FolderTable;
import com.zalrorio.documentscanner.model.db.tables.PageTable;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.utils.PreferencesHelper;

// 授权认证
public final class Authentication {
    private static final Object LOCK = new Object();

    /**
     * Created lazily by getInstance under LOCK; the second null check stops two threads that both
     * saw null from each building an instance.
     */
    private static Authentication INSTANCE;
    private final FolderTable folderTable;

    private final PageTable mPageTable;
    // 各角色可使用OCR的次数上限
    private final int TINE_USE_OCR_OF_NORMAL_ROLE = 4;
    private final int TINE_USE_OCR_OF_VIP_ROLE = 5;
    private Role mRole;

    public static Authentication getInstance() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new Authentication();
                }
            }
        }
        return INSTANCE;
    }

    private Authentication() {
        // Tables are looked up by name, so the register must already hold them before the first
        // getInstance call.
        folderTable = (FolderTable) TableRegister.get().getTable("tbl_folder");
        mPageTable = (PageTable) TableRegister.get().getTable("tbl_page");
        mRole = Role.NORMAL;
    }

    // 签名功能是否可用
    public boolean isUsableSignature() {
        return mRole == Role.VIP;
    }

    // OCR识别是否可用
    public boolean isUsableOCRRecognition() {
        //NORMAL时候4 VIP时候5
        int timesUseOCROfCurrentUser = PreferencesHelper .get().getInt("KEY_TIME_USING_OCR", 0);

        // The check is "at most the cap": a NORMAL user with a stored count of 4 is still allowed,
        // with 5 refused; VIP allows up to 5.
        if (mRole == Role.NORMAL) {
            return timesUseOCROfCurrentUser <= TINE_USE_OCR_OF_NORMAL_ROLE;
        } else if (mRole == Role.VIP) {
            return timesUseOCROfCurrentUser <= TINE_USE_OCR_OF_VIP_ROLE;
        }
        return false;
    }

    // 设置角色
    public void setRole(Role role) {
        mRole = role;
    }

    // VIP可用时会重置OCR使用次数
    public boolean isUsablePdfPassword() {
        if (mRole == Role.VIP) {
            PreferencesHelper.get().putInt("KEY_TIME_USING_OCR", 0);
            return true;
        } else return false;
    }
    // 使用OCR文本识别时
    public void increaseOCRUsingTime() {
        // Reads the stored count (0 if unset) and writes it back plus one.
        PreferencesHelper.get().putInt("KEY_TIME_USING_OCR",
                PreferencesHelper.get().getInt("KEY_TIME_USING_OCR", 0) + 1);
    }

    public int getRemainingOCRUsingTime() {
        int timesUseOCROfCurrentUser = PreferencesHelper.get().getInt("KEY_TIME_USING_OCR", 0);

        if (mRole == Role.VIP) {
            int remaining = TINE_USE_OCR_OF_VIP_ROLE - timesUseOCROfCurrentUser;
            // Clamped at zero, e.g. a VIP count of 7 gives 5 - 7 = -2, returned as 0.
            return remaining < 0 ? 0 : remaining;
        } else if (mRole == Role.NORMAL) {
            int remaining = TINE_USE_OCR_OF_NORMAL_ROLE - timesUseOCROfCurrentUser;
            return remaining < 0 ? 0 : remaining;
        } else {
            return 0;
        }
    }

    // 是否支持创建
    public boolean isEnableToCreateFolder() {
        // Non-VIP users may create a folder only while fewer than three exist, so 0 to 2 existing
        // folders allow it and 3 refuse it.
        return mRole == Role.VIP || folderTable.findAll().size() < 3;
    }

    // 是否给PDF添加作者标记
    public boolean isEnableToAddPdfAuthorMark() {
        return mRole != Role.VIP;
    }

    // 图片质量
    public ImageQuality getImageQuality() {
        if (mRole == Role.VIP) {
            return ImageQuality.UHD;
        }
        return ImageQuality.FHD;
    }

    // 角色
    public enum Role {
        NORMAL, VIP
    }
    // 图像质量等级
    public enum ImageQuality {
        HD, FHD, UHD
    }
}
