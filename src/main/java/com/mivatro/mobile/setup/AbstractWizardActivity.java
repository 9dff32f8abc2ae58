/*
 * Hosts a wizard as an ordered list of page fragments, shown one at a time in the body container,
 * with a navigation fragment in its own container that can differ per page. Next and back clicks
 * arrive from the navigation fragment and move currentPage through selectPage. Button labels are
 * then refreshed, and on the last page Next becomes Finish. A one-shot nextPage override lets a
 * page jump elsewhere on the next forward step, and the first addPage call selects page 0.
 */
package com.mivatro.mobile.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.common.AbstractMivaTroActivity;

import java.util.ArrayList;
import java.util.List;

public class AbstractWizardActivity extends AbstractMivaTroActivity
    implements WizardNavigationFragment.Listener {

  // UI
  protected WizardNavigationFragment navigationFragment;

  // Model
  protected WizardNavigationFragment defaultNavigationFragment = new WizardNavigationFragment();
  /**
   * -1 means no page is shown yet; addPage uses it to select the first page automatically.
   */
  protected int currentPage = -1;
  protected List<AbstractWizardPageFragment> pages = new ArrayList<AbstractWizardPageFragment>();
  /**
   * One-shot target for selectNext; null means advance by one.
   */
  protected Integer nextPage;

  @Override
  protected void onCreate(
      Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView adds content.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.activity_wizard);
  }

  protected void setNavigationFragment(
      WizardNavigationFragment navigationFragment) {
    getSupportFragmentManager().beginTransaction().replace(R.id.navigation_fragment,
        navigationFragment == null ? defaultNavigationFragment : navigationFragment).commit();
    this.navigationFragment = navigationFragment;
  }

  protected void addPage(
      AbstractWizardPageFragment pageFragment) {
    pages.add(pageFragment);
    if (-1 == currentPage) {
      selectPage(0);
    }
  }

  public void selectPage(
      int page) {
    // Throws for an index outside 0 to pages.size() - 1.
    AbstractWizardPageFragment nextPage = pages.get(page);
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment currentNavigationFragment = fragmentManager.findFragmentById(R.id.navigation_fragment);
    WizardNavigationFragment nextPageNavigationFragment = nextPage.getNavigationFragment();
    if (nextPageNavigationFragment == null) {
      nextPageNavigationFragment = defaultNavigationFragment;
    }
    // Swaps the navigation fragment only when the new page needs a different one, so consecutive
    // pages using the default bar keep it without another transaction.
    if (nextPageNavigationFragment != currentNavigationFragment) {
      setNavigationFragment(nextPageNavigationFragment);
    }
    fragmentManager.beginTransaction().replace(R.id.wizard_body, nextPage).commit();
    currentPage = page;
  }

  public void setNextPage(
      int page) {
    nextPage = page;
  }

  public void selectNext() {
    if (nextPage != null) {
      selectPage(nextPage);
      // Cleared after use so later Next presses advance by one again.
      nextPage = null;
    } else if (currentPage + 1 < pages.size()) {
      // At the end nothing moves: with 3 pages and currentPage 2, 3 < 3 fails and only the labels
      // are refreshed.
      selectPage(currentPage + 1);
    }
    updateNavigateButtons();
  }

  public void selectPrevious() {
    if (currentPage > 0) {
      selectPage(currentPage - 1);
    }
    updateNavigateButtons();
  }

  @Override
  public void nextClicked() {
    // On the last page Next acts as Finish and closes the activity.
    if (!isLastPage()) {
      MivaTroApplication.trackUiActionButtonPress(this,
          MivaTroApplication.Track.wizard_next);
      selectNext();
    } else {
      finishClicked();
    }
  }

  @Override
  public void backClicked() {
    MivaTroApplication.trackUiActionButtonPress(this,
        MivaTroApplication.Track.wizard_back);
    selectPrevious();
  }

  protected void finishClicked() {
    MivaTroApplication.trackUiActionButtonPress(this,
        MivaTroApplication.Track.wizard_finish);
    finish();
  }

  public void setNextEnabled(
      boolean enabled) {
    // Also refreshes the labels, so a custom Next label set earlier is reset to Next or Finish.
    navigationFragment.setNextEnabled(enabled);
    updateNavigateButtons();
  }

  public void setBackEnabled(
      boolean enabled) {
    navigationFragment.setBackEnabled(enabled);
  }

  protected void updateNavigateButtons() {
    navigationFragment.setNextButtonText(isLastPage() ? getString(R.string.button_finish)
        : getString(R.string.button_next));
    navigationFragment.setBackButtonText(getString(R.string.button_back));
  }

  public AbstractWizardPageFragment getCurrentPageFragment() {
    // Throws while currentPage is still -1, before any page has been added.
    return pages.get(currentPage);
  }

  public boolean isLastPage() {
    // With 3 pages this is true only at index 2; with no pages, -1 + 1 == 0 also gives true.
    return (currentPage + 1) == pages.size();
  }

  public boolean isFirstPage() {
    return (currentPage <= 0);
  }

  public void setBackLabel(
      String label) {
    navigationFragment.setBackButtonText(label);
  }

  public void setNextLabel(
      String label) {
    navigationFragment.setNextButtonText(label);
  }
}
