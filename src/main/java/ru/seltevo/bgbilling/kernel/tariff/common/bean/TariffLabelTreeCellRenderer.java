/*
 * Draws each tariff label tree node as a checkbox followed by a standard tree label, using one
 * panel instance for every row. For each row, getTreeCellRendererComponent resets the colours and
 * lets the inner DefaultTreeCellRenderer draw the text and icon. It then sets the checkbox from
 * the node's TariffLabelItem and hides the checkbox on the root.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class TariffLabelTreeCellRenderer extends JPanel implements TreeCellRenderer 
{
    private JCheckBox check;
    private DefaultTreeCellRenderer label;
    
    public TariffLabelTreeCellRenderer() 
    {
        super();
    
        setLayout(new GridBagLayout());
        // The checkbox sits in grid column 0 and the label in column 1, both anchored west with no
        // fill or stretch.
        add(
            check = new JCheckBox(),
            new GridBagConstraints(
                0, 0, 
                1, 1, 
                0.0, 0.0, 
                GridBagConstraints.WEST, 
                GridBagConstraints.NONE, 
                new Insets(0, 0, 0, 0), 
                0, 
                0));
    
        add(
            label = new DefaultTreeCellRenderer(),
            new GridBagConstraints(
                1, 0, 
                1, 1, 
                0.0, 0.0, 
                GridBagConstraints.WEST, 
                GridBagConstraints.NONE, 
                new Insets(0, 0, 0, 0), 
                0, 
                0));
        
        prepare();
        setOpaque(false);
        label.setOpenIcon(ClientUtils.getIcon("node.png"));
        label.setClosedIcon(ClientUtils.getIcon("node.png"));
        label.setLeafIcon(ClientUtils.getIcon("leaf.png"));
    }
    
    @Override
    public void setEnabled( boolean sets )
    {
        // Passes the enabled state on to the checkbox as well as the panel.
        super.setEnabled( sets );
        check.setEnabled( sets );
    }
    
    public Component getTreeCellRendererComponent(
        JTree tree, 
        Object value,
        boolean sel,
        boolean expanded,
        boolean leaf,
        int row,
        boolean hasFocus ) 
    {
        // Colours are reset from UIManager on every call, so a look-and-feel change made after
        // construction is picked up.
        prepare();        
        label.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        
        // Флажок отражает выбор тега; у корня дерева флажок скрыт
        if( value instanceof DefaultMutableTreeNode )
        {
            setEnabled( tree.isEnabled() );
            
            // This runs after setEnabled above, so the checkbox ends up enabled even when the tree
            // is disabled.
            check.setEnabled( true );
            
            DefaultMutableTreeNode tariff_label_tree_node = (DefaultMutableTreeNode)value;
            if( tariff_label_tree_node != null )
            {
                Object user_object = tariff_label_tree_node.getUserObject(); 
                if( user_object instanceof TariffLabelItem )
                {        
                    check.setSelected( ((TariffLabelItem)user_object).isSelected() );
                }
                // The root node never shows a checkbox.
                check.setVisible(!tariff_label_tree_node.isRoot() );
            }
        }
        invalidate();

        // The same panel is returned for every row, so state set for one row carries over to the
        // next unless it is overwritten.
        return this;
    }
    
    public final DefaultTreeCellRenderer getTreeCellRenderer() 
    {
        return label;
    }
    
    private void prepare()
    {
        Color b_color = UIManager.getColor("Tree.textBackground");
        setBackground(b_color);
        check.setBackground(b_color);
    
        label.setBackgroundNonSelectionColor(b_color);
        // Selected and unselected label backgrounds get the same colour, so selection is not shown
        // by the background.
        label.setBackgroundSelectionColor(b_color);
        label.setBackground(b_color);
    }
}
