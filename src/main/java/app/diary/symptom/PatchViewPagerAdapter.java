package app.diary.symptom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import app.activity.PatchController;
import app.diary.symptom2.PatientRecordCategoryFragment;
import app.diary.symptom2.PatientRecordListFragment;
import app.storage.file.Logger;

/**
 * Three-page adapter that also fans heart-rate and activity updates out to every page that is
 * currently attached.
 */
public class PatchViewPagerAdapter extends FragmentStatePagerAdapter {

    public EcgMainFragment parentFragment = null;
    public PatchController data = null;
    public PatientRecordListFragment patchPage = null;
    public SettingsFragment settingsPage = null;
    public PatchViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * The pages in order: the live ECG, the symptom diary and the settings.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0) return parentFragment = new EcgMainFragment();
        if (position == 1) return patchPage = new PatientRecordListFragment();
        return settingsPage = new SettingsFragment();
    }

    /**
     * Always returns -1 after logging. A ViewPager treats -1 as a position that no longer exists,
     * so every page is recreated on each data-set change.
     */
    @Override
    public int getItemPosition(Object object) {

        Logger.error("ViewPagerAdapter", "getItemPosition(" + object.getClass().getSimpleName() + ")");
        super.getItemPosition(object);
        return -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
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

        if (this.settingsPage != null) {
            this.settingsPage.setHeartRate(value);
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

        if (this.settingsPage != null) {
            this.settingsPage.setImuActivity(value);
        }

    }

    /**
     * Reports whether a relevant fragment is both visible and resumed, checking the main content
     * fragment first and the record pages after. On every match it also calls getFragmentManager().popBackStack() on that
     * fragment.
     */
    public boolean isPageShown() {
        EcgMainFragment parent = this.parentFragment;
        ECGMainTransitionFragment contentFragment;
        Fragment symptomAddFragment;
        boolean shown;
        if (parent != null && (contentFragment = parent.contentFragment) != null
                && (symptomAddFragment = contentFragment.symptomAddFragment) != null) {
            shown = symptomAddFragment.isVisible() && symptomAddFragment.isResumed();
            Logger.error(SymptomAddFragment.TAG, "isVisible()" + String.valueOf(symptomAddFragment.isVisible()));
            Logger.error(SymptomAddFragment.TAG, "isResumed()" + String.valueOf(symptomAddFragment.isResumed()));
            if (shown) {
                symptomAddFragment.getFragmentManager().popBackStack();
            }
        } else {
            shown = false;
        }

        // fall back to the record pages when the main page is not shown
        if (!shown) {
            if (this.patchPage != null) {
                PatientRecordCategoryFragment fragment = this.patchPage.categoryFragment;
                if (fragment != null) {
                    Fragment recordDetailFragment = fragment.detailFragment;
                    if (recordDetailFragment != null) {
                        shown = recordDetailFragment.isVisible() && recordDetailFragment.isResumed();

                        if (shown) {
                            recordDetailFragment.getFragmentManager().popBackStack();
                        }
                    } else {
                        shown = false;
                    }

                    // The list fragment is checked only when the detail fragment is not shown.
                    Fragment listFragment = fragment.listFragment;
                    if (!shown && listFragment != null) {
                        shown = listFragment.isVisible() && listFragment.isResumed();

                        if (shown) {
                            listFragment.getFragmentManager().popBackStack();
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
