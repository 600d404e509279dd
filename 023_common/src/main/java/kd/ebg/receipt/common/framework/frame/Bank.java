package kd.ebg.receipt.common.framework.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * A bank (by its short name) with all its loaded bank versions and the name keywords gathered from
 * them.
 */
public class Bank {

    private String bankName;
    private String bankShortName;
    private String bankDescription;
    private List<String> bankNameKeyWords = new ArrayList<>(4);
    private List<BankVersion> bankVersions = new ArrayList<>(4);

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankShortName(String bankShortName) {
        this.bankShortName = bankShortName;
    }

    public void setBankDescription(String bankDescription) {
        this.bankDescription = bankDescription;
    }

    /**
     * Keeps a copy, so the version's own keyword list is not changed by later additions. Null gives
     * an empty list.
     */
    public void setBankNameKeyWords(List<String> bankNameKeyWords) {
        this.bankNameKeyWords = new ArrayList<>(4);
        addBankNameKeyWord(bankNameKeyWords);
    }

    /**
     * Adds the keywords not held yet.
     */
    public void addBankNameKeyWord(List<String> keyWords) {
        if (keyWords == null) {
            return;
        }
        for (String keyWord : keyWords) {
            if (keyWord != null && !this.bankNameKeyWords.contains(keyWord)) {
                this.bankNameKeyWords.add(keyWord);
            }
        }
    }

    public List<BankVersion> getBankVersions() {
        return bankVersions;
    }

    /**
     * A version with the same id replaces the one held.
     */
    public void addBankVersion(BankVersion bankVersion) {
        if (bankVersion == null) {
            return;
        }
        this.bankVersions.removeIf(v -> v.getBankVersionID() != null
                && v.getBankVersionID().equals(bankVersion.getBankVersionID()));
        this.bankVersions.add(bankVersion);
    }
}
