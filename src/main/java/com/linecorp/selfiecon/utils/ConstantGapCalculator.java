package com.linecorp.selfiecon.utils;

import com.linecorp.lineselfie.android.R;

/**
 * 기기마다 다른 해상도에 대응하여 아이템들 사이의 간격과 아이템 사이즈를 조정하기 위해 사용한다.<br>
 * 
 * 대상이 되는 아이템들의 원래 사이즈와 아이템의 최소 간격을 인자로 받았을때 
 * 최적의 쪽빼곡한 배치를 위해 아이템 수와 간격, 아이템 사이즈를 결정하는 기능을 제공하도록 한다.
 *
 */
public class ConstantGapCalculator {
	
	/**
	 * 아이템의 원래 사이즈와 아이템 간 최소 간격을 이용하여 한 라인에 배치가능한 최대 아이템 개수를 계산한다.
	 * 
	 * 일단 아이템 개수만큼 고정 폭을 가짐을 전제로 하고 아이템들 사이가 최대한 벌어지는 것을 허용한다.
	 * 즉, 아이템 사이의 갭이 커져서 화면가득 채우는 것을 최우선으로 그 다음 배치이다.
	 * 
	 * 계산식은 다음과 같다.
	 * item count = ceil((screen width - item gap) / (item width + item gap))
	 *  
	 * @param originItemWidth 아이템의 원래 폭
	 * @param minItemGap 아이템간 최소 간격
	 * 
	 * @return 한라인에 배치 가능한 아이템 최대 개수
	 */
	public static int getParallelItemCount(int originItemWidth, int minItemGap) {
		// Example: a 1080 screen, width 200 and gap 20 give (1080 - 20) / 220 = 4.82, rounded up
		// to 5.
		return (int) Math.ceil((ScreenSizeHelper.getScreenWidth() - minItemGap) / (double) (originItemWidth + minItemGap));
	}
	
	/**
	 * 한 라인에 배치할 아이템 개수와 아이템의 원래 사이즈를 바탕으로 LeftMargin, RightMargin 값을 계산한다.
	 * 
	 * @param originItemWidth 아이템의 원래 폭
	 * @param parallelItemCount 한라인에 배치 가능한 아이템 수
	 * 
	 * @return LeftMargin, RightMargin
	 */
	public static int getGap(int originItemWidth, int parallelItemCount) {
		// The leftover width is split over count + 1 spaces, including both edges, using integer
		// division. Example: (1080 - 4*200) / 5 = 56. The result never goes below the
		// main_sticker_min_gap dimension.
		return (int) Math.max(
				ResourceUtils.getDimension(R.dimen.main_sticker_min_gap),
				(ScreenSizeHelper.getScreenWidth() - (parallelItemCount * originItemWidth)) / (parallelItemCount + 1));
	}
	
	public static int getParallelItemSize(int parallelItemCount, int minItemGap) {
		// Each space between items counts minItemGap twice. Example: count 4 and gap 10 give 60,
		// so (1080 - 60) / 4 = 255. A count of 0 throws ArithmeticException.
		int totalGapWidth = Math.abs(minItemGap * 2) * (parallelItemCount - 1);
		return (ScreenSizeHelper.getScreenWidth() - totalGapWidth) / parallelItemCount;
	}
}
