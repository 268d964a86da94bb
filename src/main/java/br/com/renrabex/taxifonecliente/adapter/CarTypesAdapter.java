/*
 * Displays the car types of a route as a selectable list, each row showing an image, a label and a
 * price. Every row reads the price rules of its route car type and renders one of several price
 * formats. The shared CallTaxiRequest holds the current selection. A tap stores the tapped type in
 * the request, scrolls that row to the top and rebinds all rows so only the selected one is
 * highlighted. Price text comes from RidePrice values computed by PaymentService and is formatted
 * with the current locale.
 */
package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;

import com.bumptech.glide.Glide;

import java.util.List;

public class CarTypesAdapter extends RecyclerView.Adapter<CarTypesAdapter.ViewHolder> {

    private Context context;

    private CallTaxiRequest request;

    private RecyclerView recyclerView;

    /**
     * Captured from the request at construction; getItemCount and binding use this reference,
     * while the click handler re-reads the list from the request.
     */
    private List<RouteCarType> routeCarTypes;

    public CarTypesAdapter(Context context, CallTaxiRequest request, RecyclerView recyclerView) {
        this.context = context;
        this.request = request;
        this.routeCarTypes = request.getRouteData().getCarTypes();
        this.recyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.car_type_item, parent, false);

        final CarTypesAdapter.ViewHolder holder = new CarTypesAdapter.ViewHolder(itemView);
        // The position is read at click time because the holder may have been rebound since
        // creation. NO_POSITION, seen while the adapter is being updated, is ignored.
        holder.contentLayout.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            RouteCarType newItem = request.getRouteData().getCarTypes().get(position);
            request.setRouteCarType(newItem);

            // SNAP_TO_START makes the smooth scroll stop with the chosen row aligned to the top
            // edge of the list instead of only scrolling it into view.
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(context) {

                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            smoothScroller.setTargetPosition(holder.getAdapterPosition());
            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);

            // A full rebind is needed because both the newly selected row and the previously
            // selected one must change their overlay state.
            notifyDataSetChanged();
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RouteCarType routeCarType = routeCarTypes.get(position);
        String imageURL = routeCarType.getImageUrl();

        // Rows without an image URL fall back to a bundled car drawable; the else branch also
        // clears any image a recycled view still shows.
        if (StringUtils.isNotNullOrEmpty(imageURL)) {
            Glide.with(context).load(imageURL).into(holder.carImageView);
        } else {
            holder.carImageView.setImageResource(R.drawable.ic_car);
        }

        //Preço
        java.math.BigDecimal price = routeCarType.getPrice().getValues(request.getRequestType()).get(0).getPrice();

        //Título
        holder.titleTextView.setText(routeCarType.getLabel());

        //Preço do veículo
        holder.priceTextView.setText(routeCarType.getPrice().getValues(request.getRequestType()).get(0).getPrice().toString());

        //Marca o tipo de veículo selecionado com uma elevação para diferenciá-lo facilmente
        if(routeCarType.getType().equals(request.getRouteCarType().getType())) {
            // The selected type loses the dimming overlay and gains the elevation view; every
            // other row gets the reverse. Rows are matched by type value, not by object identity.
            holder.opacityView.setVisibility(View.GONE);
            holder.elevationView.setVisibility(View.VISIBLE);
        } else {
            holder.opacityView.setVisibility(View.VISIBLE);
            holder.elevationView.setVisibility(View.GONE);
        }

        // Minimum/maximum and discount figures for this row, derived from the route, this car type
        // and the request type.
        RidePrice ridePrice = PaymentService.getMinAndMaxPriceOfCarType(request.getRouteData().getRoute(), routeCarType, request.getRequestType());

        RoutePriceType priceType = routeCarType.getPrice().getType();

        // A null or empty type name is handled as "hidden".
        String priceTypeName = StringUtils.isNullOrEmpty(priceType.getName()) ? "hidden" : priceType.getName();

        // Each case overwrites the raw price text set above with a formatted one. A name matching
        // no case leaves the raw price text and the estimation layout's visibility as they were.
        switch (priceTypeName) {
            case "estimation_with_discount":
                showPriceEstimationWithDiscount(ridePrice, holder);
                break;
            case "estimation_without_discount":
                showPriceEstimationWithoutDiscount(ridePrice, holder);
                break;
            case "range":
                showPriceRange(ridePrice, holder);
                break;
            case "fixed_with_discount":
                showPriceFixedWithDiscount(ridePrice, holder);
                break;
            case "fixed_without_discount":
                showPriceFixedWithoutDiscount(ridePrice, holder);
                break;
            case "hidden":
                // Only the estimation block is hidden; the title and the raw price line are still
                // set.
                holder.estimationLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return routeCarTypes.size();
    }

    /**
     * With a discount, the range runs from the discounted value to the full value; without one, a
     * single price from get() is shown.
     */
    private void showPriceRange(RidePrice ridePrice, ViewHolder holder) {
        Double minPrice;
        Double maxPrice = null;

        if(ridePrice.hasDiscount()) {
            minPrice = ridePrice.getWithDiscount().doubleValue();
            maxPrice = ridePrice.getValue().doubleValue();
        } else {
            minPrice = ridePrice.get().doubleValue();
        }

        showPriceTitleWithDiscount(ridePrice, false, false, holder);

        // For example, a discounted price of 18.0 and a full price of 20.0 produce the RS prefix
        // with 18.00, a dash, and the RS prefix with 20.00, using the locale's decimal separator.
        // If both values are equal, only one value is printed.
        if(maxPrice != null && maxPrice.doubleValue() != minPrice.doubleValue()) {
            String format = getContext().getResources().getString(R.string.RS) + "%.2f - " + getContext().getResources().getString(R.string.RS) + "%.2f";
            String title = String.format(LocaleUtil.getCurrent(getContext()), format, minPrice, maxPrice);
            holder.priceTextView.setText(title);
        } else {
            holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), getContext().getResources().getString(R.string.RS) + "%.2f", minPrice));
        }

        RoutePrice priceObj = request.getRouteCarType().getPrice();

        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty variation appends a small red parenthesised label. The label is flag_one when
     * the variation equals VARIATION_B1 and flag_two for any other value. Because it is markup,
     * the text goes through Html.fromHtml. A null or empty variation prints only the price.
     */
    private void setPriceFixed(Double price, String variation, ViewHolder holder) {
        if (!StringUtils.isNullOrEmpty(variation)) {
            String variationText = variation.equals(RidePrice.VARIATION_B1)
                    ? getContext().getString(R.string.flag_one)
                    : getContext().getString(R.string.flag_two);

            String title = getContext().getResources().getString(R.string.RS) + "%.2f <small><font color='#FF0000'>(%s)</font></small>";

            Spanned priceWithZone = Html.fromHtml(
                    String.format(
                            LocaleUtil.getCurrent(getContext()),
                            title,
                            price,
                            variationText
                    )
            );

            holder.priceTextView.setText(priceWithZone);
        } else {
            String title = String.format(LocaleUtil.getCurrent(getContext()), getContext().getResources().getString(R.string.RS) + "%.2f", price);

            holder.priceTextView.setText(title);
        }
    }

    /**
     * Fixed title with the discount suffix allowed; get(true) picks the price variant used for the
     * discounted display.
     */
    private void showPriceFixedWithDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, true, true, holder);

        Double price = ridePrice.get(true).doubleValue();

        setPriceFixed(price, ridePrice.getVariation(), holder);

        RoutePrice priceObj = request.getRouteCarType().getPrice();

        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the discounted fixed variant, but with get(false) and no discount suffix in the
     * title.
     */
    private void showPriceFixedWithoutDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, true, false, holder);

        Double price = ridePrice.get(false).doubleValue();

        setPriceFixed(price, ridePrice.getVariation(), holder);

        RoutePrice priceObj = request.getRouteCarType().getPrice();

        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The price line shows get() regardless of the discount flag; only the title differs from the
     * variant without a discount.
     */
    private void showPriceEstimationWithDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, false, true, holder);

        holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), getContext().getResources().getString(R.string.RS) + "%.2f", ridePrice.get()));

        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showPriceEstimationWithoutDiscount(RidePrice ridePrice, ViewHolder holder) {
        showPriceTitleWithDiscount(ridePrice, false, false, holder);

        holder.priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), getContext().getResources().getString(R.string.RS) + "%.2f", ridePrice.get()));

        holder.estimationLayout.setVisibility(View.VISIBLE);
    }

    //Esse método calcula e exibe o texto do título de exibição de preço
    //Considerando que o título possui um sufixo que indica um desconto exibido quando o preço é com desconto (showDiscount == true)
    private void showPriceTitleWithDiscount(RidePrice ridePrice, boolean isFixed, boolean showDiscount, ViewHolder holder) {
        // Stays empty unless a discount suffix applies, so the title format receives an empty
        // argument by default.
        String discount = "";
        // The discount config and fixed flag come from the car type currently selected in the
        // request, not from the row's own type.
        RoutePrice routePrice = request.getRouteCarType().getPrice();
        // When the config allows showing the discount amount, the suffix carries the formatted
        // value; otherwise it only says the price is discounted.
        boolean showDiscountValue = PaymentService.showDiscountValue(routePrice.getDiscountConfig());

        if (showDiscountValue) {
            String discountFormated = PaymentService.formatDiscountValue(ridePrice.getDiscountString(), getContext());

            if (showDiscount && ridePrice.hasDiscount()) {
                String discountType = "";

                // A non-null discount step adds the "up to" wording in front of the value.
                if (ridePrice.getDiscountStep() != null) {
                    discountType = getContext().getString(R.string.discount_description_up_to);
                }

                discount = getContext().getString(R.string.price_title_discount, discountType, discountFormated, "");
            }
        } else {
            //Para o formato 'Valor Total', exibe a indicação de preço reduzido
            if (showDiscount && ridePrice.hasDiscount()) {
                // The leading space separates the suffix from the title text it is inserted into.
                discount = String.format(" %s", getContext().getString(R.string.with_discount, ""));
            }
        }
        int priceTitleRes;

        // The fixed title needs both the caller's isFixed and the route price's own fixed flag;
        // any other combination uses the estimated title.
        if (isFixed && routePrice.isFixed()) {
            priceTitleRes = R.string.price_title_fixed;
        } else {
            priceTitleRes = R.string.price_title_estimated;
        }

        String priceTitleFormat = getContext().getString(priceTitleRes, discount);

        // Only for the company code "0011" is the title coloured, red for fixed prices and black
        // otherwise; other builds keep the layout colour.
        if (getContext().getResources().getString(R.string.company_code).equals("0011")) {
            holder.priceTitleTextView.setTextColor(routePrice.isFixed() ? Color.RED : Color.BLACK);
        }

        holder.priceTitleTextView.setText(Html.fromHtml(priceTitleFormat));
    }

    private Context getContext() {
        return context;
    }

    /**
     * Looks up each row's child views once when the row is inflated, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;

        public ImageView carImageView;

        public TextView titleTextView;

        public LinearLayout estimationLayout;

        public TextView priceTitleTextView;

        public TextView priceTextView;

        public View elevationView;

        public View opacityView;

        public ViewHolder(View itemView) {
            super(itemView);

            contentLayout = itemView.findViewById(R.id.contentLayout);
            carImageView = itemView.findViewById(R.id.carImageView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            estimationLayout = itemView.findViewById(R.id.estimationLayout);
            priceTitleTextView = itemView.findViewById(R.id.priceTitleTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
            elevationView = itemView.findViewById(R.id.elevationView);
            opacityView = itemView.findViewById(R.id.opacityView);
        }
    }

    public interface OnClickListener {
        void onClick();
    }
}
