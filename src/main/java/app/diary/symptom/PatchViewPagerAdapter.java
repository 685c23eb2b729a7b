package app.diary.symptom;

import a.b.g.a.f_2;
import a.b.g.a.k;
import a.b.g.a.s;

import app.activity.PatchController;
import app.diary.symptom2.PatientRecordCategoryFragment;
import app.diary.symptom2.PatientRecordListFragment;
import app.storage.file.Logger;

/**
 * Three-page adapter that also fans heart-rate and activity updates out to every page that is
 * currently attached.
 */
public class PatchViewPagerAdapter extends s {

    public EcgMainFragment parentFragment = null;
    public PatchController data = null;
    public PatientRecordListFragment patchPage = null;
    public SymptomAddFragment symptomPage = null;
    public PatchViewPagerAdapter(k fm) {
        super(fm);
    }

    @Override
    public int a() {
        return 3;
    }

    /**
     * Always returns -1 after logging. A ViewPager treats -1 as a position that no longer exists,
     * so every page is recreated on each data-set change.
     */
    @Override
    public int a(Object object) {

        Logger.error("ViewPagerAdapter", "getItemPosition(" + object.getClass().getSimpleName() + ")");
        super.a(object);
        return -1;
    }

    @Override
    public CharSequence a(int position) {
        return null;
    }

    /**
     * The controller is kept here and passed straight to the main content fragment if it exists.
     * reloadPage passes it again later.
     */
    public void setData(PatchController _data) {
        this.data = _data;

        if (this.parentFragment != null && this.parentFragment.contentFragment != null) {
            this.parentFragment.contentFragment.setSupporter(this.data);
        }

    }

    public void updateHeartRate(String value) {
        if (this.parentFragment != null) {
            ECGMainTransitionFragment contentFragment = this.parentFragment.contentFragment;
            if (contentFragment != null) {
                contentFragment.setHeartRate(value);
            }
        }

        if (this.patchPage != null) {
            this.patchPage.setHeartRate(value);
        }

        if (this.symptomPage != null) {
            this.symptomPage.setHeartRate(value);
        }

    }

    public void updateImuActivity(String value) {
        if (this.parentFragment != null) {
            ECGMainTransitionFragment contentFragment = this.parentFragment.contentFragment;
            if (contentFragment != null) {
                contentFragment.setImuActivity(value);
            }
        }

        if (this.patchPage != null) {
            this.patchPage.setActivityState(value);
        }

        if (this.symptomPage != null) {
            this.symptomPage.setImuActivity(value);
        }

    }

    /**
     * Reports whether a relevant fragment is both visible and resumed, checking the main content
     * fragment first and the record pages after. On every match it also calls s.d() on that
     * fragment.
     */
    public boolean isPageShown() {
        EcgMainFragment parent = this.parentFragment;
        ECGMainTransitionFragment contentFragment;
        f_2 transitionHelper;
        boolean shown;
        if (parent != null && (contentFragment = parent.contentFragment) != null
                && (transitionHelper = contentFragment.transitionHelper) != null) {
            shown = transitionHelper.w() && transitionHelper.v();
            Logger.error(SymptomAddFragment2.TAG, "isVisible()" + String.valueOf(transitionHelper.w()));
            Logger.error(SymptomAddFragment2.TAG, "isResumed()" + String.valueOf(transitionHelper.v()));
            if (shown) {
                transitionHelper.s.d();
            }
        } else {
            shown = false;
        }

        // fall back to the record pages when the main page is not shown
        if (!shown) {
            if (this.patchPage != null) {
                PatientRecordCategoryFragment fragment = this.patchPage.categoryFragment;
                if (fragment != null) {
                    f_2 recordDetailFragment = fragment.detailFragment;
                    if (recordDetailFragment != null) {
                        shown = recordDetailFragment.w() && recordDetailFragment.v();

                        if (shown) {
                            recordDetailFragment.s.d();
                        }
                    } else {
                        shown = false;
                    }

                    // When a list fragment exists, its result overwrites the result from the
                    // detail fragment. The returned value therefore reflects the list fragment
                    // whenever one is present.
                    f_2 listFragment = fragment.listFragment;
                    if (listFragment != null) {
                        shown = listFragment.w() && listFragment.v();

                        if (shown) {
                            listFragment.s.d();
                        }
                    }
                } else {
                    shown = false;
                }
            }
        }
        return shown;
    }

    public void refreshPages() {
        Logger.error("ViewPagerAdapter", "PatchViewPagerAdapter refresh");
        if (this.patchPage != null) {
            PatientRecordCategoryFragment categoryFragment = this.patchPage.categoryFragment;
            if (categoryFragment != null) {
                categoryFragment.refreshRecordList();
            }
        }

    }

    public void reloadPage() {
        if (this.parentFragment != null) {
            PatchController controller = this.data;
            if (this.parentFragment.contentFragment != null) {
                this.parentFragment.contentFragment.setSupporter(controller);
                ECGMainTransitionFragment contentFragment = this.parentFragment.contentFragment;
                if (contentFragment != null) {
                    contentFragment.setupGUI();
                }
            }


        }

    }

}
