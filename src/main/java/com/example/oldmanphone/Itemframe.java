/*
 * A fragment that works as a two-field calculator with its own keypad grid. A tap on either field
 * makes it the input target, and inputindex records which one. Digit and dot keys append to that
 * field, the clear key removes its last character, and a long press on the clear key empties it.
 * After each change tongji recomputes the third field from the two inputs. The operation comes
 * from the gridview tag that mode chose.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Two-field keypad calculator. mode selects which value is computed: "money" multiplies the two
 * fields, the other modes divide the first field by the second.
 */
public class Itemframe extends Fragment {
    /**
     * Must be set before onCreateView. Only "money", "price" and "number" set the labels and the
     * gridview tag that tongji reads.
     */
    public String mode = "";
    private TextView pricetext,numtext,moneytext;
    private GridView gridview;
    private ArrayList<Info> arraylist = new ArrayList<Info>();
    private gridadapter adaptergrid;
	/**
	 * -1 means no field is chosen yet, 0 is the first field and 1 is the second. The first key
	 * press with -1 picks field 0.
	 */
	private int inputindex=-1;
	private String inputtext="";
	/**
	 * The same three labels are arranged differently for each mode.
	 */
	private String[]text=new String[]{"单价","重/数量","总价"};
	private Handler handler=null;
	
	/**
	 * One keypad key. Type 1 adds its number text and type 2 is the clear key. Color 1 marks the
	 * key pressed most recently.
	 */
	public class Info {
	    public int type=1;
	    public String number;
	    public int color=0;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_itemframe, container, false);
		gridview=(GridView)view.findViewById(R.id.gridView1);//tag: 0=money 1=price 2=number
		TextView tv1=(TextView)view.findViewById(R.id.textView1);
		TextView tv2=(TextView)view.findViewById(R.id.textView2);
		TextView tv3=(TextView)view.findViewById(R.id.textView3);
		// money computes unit price × quantity = total. price computes total ÷ quantity = unit
		// price. number computes total ÷ unit price = quantity.
		if (mode.equals("money")){
			tv1.setText(text[0]);
			tv2.setText(text[1]);
			tv3.setText(text[2]+"=");
			gridview.setTag("0");
		}else if (mode.equals("price")){
			tv1.setText(text[2]);
			tv2.setText(text[1]);
			tv3.setText(text[0]+"=");
			gridview.setTag("1");
		}else if (mode.equals("number")){
			tv1.setText(text[2]);
			tv2.setText(text[0]);
			tv3.setText(text[1]+"=");
			gridview.setTag("2");
		}
		pricetext=(TextView)view.findViewById(R.id.editText1);
		numtext=(TextView)view.findViewById(R.id.editText2);
		moneytext=(TextView)view.findViewById(R.id.editText3);
		pricetext.setText("");
		numtext.setText("");
		moneytext.setText("");
		// Tapping a field makes it the active input. Its border is highlighted and the other
		// field's border is reset.
		pricetext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pricetext.setBackgroundResource(R.drawable.line);
				numtext.setBackgroundResource(R.drawable.line_botton);
				inputindex=0;
			}			
		});
		numtext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pricetext.setBackgroundResource(R.drawable.line_botton);
				numtext.setBackgroundResource(R.drawable.line);
				inputindex=1;
			}			
		});
	    gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    // A long press on the clear key empties the active field and the result, then restores the
	    // field's highlight.
	    gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (arraylist.get(position).type==2){
					switch (inputindex){
					case 0:pricetext.setText("");moneytext.setText("");pricetext.setBackgroundResource(R.drawable.line);break;
					case 1:numtext.setText("");moneytext.setText("");numtext.setBackgroundResource(R.drawable.line);break;}
				}return false;}			
		});	   
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (arraylist.get(position).type==1){
					if (inputindex==-1){inputindex=0;pricetext.setBackgroundResource(R.drawable.line);}
					switch (inputindex){
					case 0:
						inputtext=pricetext.getText().toString();
						// A second decimal point is ignored.
						if (arraylist.get(position).number.equals(".") && inputtext.indexOf(".")>=0) return;
						// A field holds at most 7 characters, such as "1234.56". Extra keys flash
						// the border red for 500 ms, and the normal border returns only if this
						// field is still active.
						if (inputtext.length() >= 7) {pricetext.setBackgroundResource(R.drawable.line_red); handler = new Handler(); handler.postDelayed(new Runnable(){public void run() {handler.removeCallbacks(this); if (inputindex == 0) pricetext.setBackgroundResource(R.drawable.line);}}, 500); return;}
						inputtext+=arraylist.get(position).number;inputtext=format(inputtext);pricetext.setText(inputtext);
						break;
					case 1:
						inputtext=numtext.getText().toString();
						if (arraylist.get(position).number.equals(".") && inputtext.indexOf(".")>=0) return;
						if (inputtext.length() >= 7) {numtext.setBackgroundResource(R.drawable.line_red);handler = new Handler();handler.postDelayed(new Runnable(){public void run(){handler.removeCallbacks(this); if(inputindex == 1) numtext.setBackgroundResource(R.drawable.line);}}, 500); return;}
						inputtext+=arraylist.get(position).number;inputtext=format(inputtext);numtext.setText(inputtext);
						break;
					default:
						return;
					}
					// No recalculation after a dot, since "12." has the same value as "12".
					if(!arraylist.get(position).number.equals(".")) tongji();
					// Only the key just pressed is drawn in dark red.
					for (int i=0;i<arraylist.size();i++) arraylist.get(i).color=0;
					arraylist.get(position).color=1;
					adaptergrid.notifyDataSetChanged();
				}else if (arraylist.get(position).type==2){
					switch (inputindex){
					case 0:
						inputtext=pricetext.getText().toString();
						if (inputtext.length()==0) return;
						if (inputtext.length()==1) {pricetext.setText("");break;}
						inputtext=inputtext.substring(0,inputtext.length()-1);pricetext.setText(inputtext);
						break;
					case 1:
						inputtext=numtext.getText().toString();
						if (inputtext.length()==0) return;
						if (inputtext.length()==1) {numtext.setText("");break;}
						inputtext=inputtext.substring(0,inputtext.length()-1);numtext.setText(inputtext);
						break;
					default:
						return;
					}
					tongji();
				}	
			}});
		// Fills the keys before the adapter is attached, so the grid's first layout has all 12.
		init();
		adaptergrid=new gridadapter();
		gridview.setAdapter(adaptergrid);
		return view;
	}
	
	/**
	 * Writes the result only when both fields are non-empty. In any mode other than "money" it
	 * also needs a non-zero divisor. Example in price mode: 100 ÷ 8 = 12.5, shown as "12.50元".
	 */
	private void tongji(){
		// The result is cleared first, so each early exit leaves it blank.
		double ret;moneytext.setText("");
		if (!pricetext.getText().toString().isEmpty() && !numtext.getText().toString().isEmpty()){
			// Values are parsed as double, so the inputs keep their cents before rounding.
			double p=Double.parseDouble(pricetext.getText().toString());
			double n=Double.parseDouble(numtext.getText().toString());
			if (gridview.getTag().toString().equals("0")){
				ret=p*n;
			}else{
				if (n==0) return;
				ret=p/n;
			}
			// Rounds half up to two decimals and formats with thousands separators, so 12345.678
			// becomes "12,345.68". Quantity results in number mode get no currency suffix.
			ret=new BigDecimal(ret).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			DecimalFormat decimalformat=new DecimalFormat("#,##0.00");
			String rettext=decimalformat.format(ret);
			moneytext.setText(rettext+(gridview.getTag().toString().equals("2")?"":"元"));
			// Long results shrink the text. "1,234,567.89" has 12 characters, which is more than
			// 10, so it is shown at size 30.
			moneytext.setTextSize((rettext.length()>10)?30:38);
		}
	}
	/**
	 * Fixes a leading dot or zero: ".5" becomes "0.5" and "07" becomes "7", while "0." stays. It
	 * reads the first character, so it is only called after a key has been appended.
	 */
	private String format(String s){
		String ret=s;
		if (s.substring(0,1).equals(".")) {ret="0"+s;}
		else if (s.substring(0,1).equals("0") && s.length() > 1 && !s.substring(1,2).equals(".")){ ret=s.substring(1,s.length());}	 
		return ret;
	}
	/**
	 * The key order sets the grid positions: 0–8 are digits 1–9, 9 is "0", 10 is ".", and 11 is
	 * the clear key.
	 */
	private void init(){
		Info item1 = new Info();
		arraylist.clear();
		item1.type=1;item1.number="1";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="2";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="3";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="4";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="5";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="6";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="7";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="8";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="9";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number="0";arraylist.add(item1);item1 = new Info();
		item1.type=1;item1.number=".";arraylist.add(item1);item1 = new Info();
		item1.type=2;item1.number="clear";arraylist.add(item1);
	}
	
	public static class ViewHolder1 {   
        public ImageView image;
        public TextView btn;
	}
	/**
	 * Number keys show their text, while the clear key shows only its image.
	 */
	private class gridadapter extends BaseAdapter {
		private LayoutInflater mInflater;
	    public gridadapter() {mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);}
	    @Override
	    public int getCount() {return arraylist.size();}
	    @Override
	    public Object getItem(int position) {return position;}
	    @Override
	    public long getItemId(int position) {return position;} 
	    @Override
	    public int getViewTypeCount() {return 2;}
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {      
	        ViewHolder1 viewholder = null;          
	        if (convertView == null) {  
	            viewholder = new ViewHolder1();
	            convertView = mInflater.inflate(R.layout.activity_number_item,null);
	            viewholder.btn = (TextView)convertView.findViewById(R.id.button1);
	            viewholder.image = (ImageView)convertView.findViewById(R.id.imageView1);
	            convertView.setTag(viewholder);
	        } else viewholder = (ViewHolder1) convertView.getTag();             
	        switch (arraylist.get(position).type){
	        case 1:
	        	viewholder.btn.setText(arraylist.get(position).number);
	        	viewholder.image.setVisibility(View.GONE);viewholder.btn.setVisibility(View.VISIBLE);
	            // The color flag set in onItemClick picks black or dark red for each key.
	            viewholder.btn.setTextColor(getResources().getColor((arraylist.get(position).color==0)?R.color.black:R.color.darkred));
	        	break;
	        case 2:viewholder.image.setVisibility(View.VISIBLE);viewholder.btn.setVisibility(View.GONE);break;
	        }        
	        return convertView;
	    }
	}
}
