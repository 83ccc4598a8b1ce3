/*
 * Fragment that inflates the main_fragm layout and wires its btMenu button to open the hosting
 * activity's options menu, then hides that button. onCreateView stores the inflated view in mView,
 * and initUI must run before InitData because InitData uses the button that initUI looks up.
 */
package com.teltario.aoausbconnect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltario.f2carmode.R;

public class MainFragment extends Fragment {
	
	private String TAG = getClass().getSimpleName();
	private View mView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);          
	}
	
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
    		
        mView = inflater.inflate(
            R.layout.main_fragm, container, false);
        
        initUI();        
        InitData();      
        return mView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    
    Button mbtMainMenu;
    
    private void initUI() {
    	mbtMainMenu = (Button)mView.findViewById(R.id.btMenu);
    }    
    
    public void InitData() {
    	mbtMainMenu.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().openOptionsMenu();
			}
    		
    	});
    	// Hidden with GONE so it takes no layout space; the listener set above fires only if other
    	// code makes the button visible again.
    	mbtMainMenu.setVisibility(View.GONE);
    }    
}
